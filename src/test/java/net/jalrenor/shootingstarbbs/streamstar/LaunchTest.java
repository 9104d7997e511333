/*
 * Launches the app with a saved last URL and checks the main screen: path field restored, service
 * bound, status "Stopped", and a notification titled StreamStar. texts gathers the visible text
 * views for printing.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

// Also the app's start command here: mvn test -Dtest=LaunchTest prints what the main screen shows.
public class LaunchTest extends HostTest {
  @Test
  public void launcherShowsLastUrlBindsServiceAndNotifies() throws Exception {
    // commit writes synchronously, so onCreate reads the URL.
    app.getSharedPreferences("StreamStarPrefsFile", 0).edit().putString("m_lastUrl", url + "music/").commit();
    StreamStar star = launch();
    System.out.println("Main screen:" + texts(star.getWindow().getDecorView()));
    assertEquals(url + "music/", star.pathField.getText().toString());
    assertNotNull(star.service);
    assertEquals("Stopped", star.statusText.getText().toString());
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    assertEquals("StreamStar", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
  }

  private static String texts(View view) {
    if (view instanceof ViewGroup) {
      StringBuilder all = new StringBuilder();
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        all.append(texts(((ViewGroup) view).getChildAt(i)));
      }
      return all.toString();
    }
    // Buttons count too, being TextViews; invisible and gone views add nothing.
    return view instanceof TextView && view.getVisibility() == View.VISIBLE ? " [" + ((TextView) view).getText() + "]" : "";
  }
}
