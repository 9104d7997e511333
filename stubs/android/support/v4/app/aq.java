// Stand-in for the support library's notification builder, under the name the app calls: it hands
// each call on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class aq {
  public static class d {
    private final Notification.Builder builder;

    @SuppressWarnings("deprecation")
    public d(Context context) {
      builder = new Notification.Builder(context);
    }

    public d a(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public d b(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    public d a(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    public d a(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    public d a(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    public Notification a() {
      return builder.build();
    }
  }
}
