/*
 * Tests the app's SSH tunnel against an in-process SSHD server on a loopback port, which accepts
 * only user star with password s3cret and allows any port forwarding. Each tunnel test stores SSH
 * preferences with useSsh, starts the service or activity, then polls with waitFor until the
 * connection state, the fetched page or the count of logged errors changes. The settings test
 * drives the preference screen instead and checks what it stores. stopSsh resets the static
 * StreamStar.sshFailCount so failures from one test do not carry into the next.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SshTest extends HostTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  SshServer sshd;

  @Before
  public void startSsh() throws Exception {
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    // Port 0 lets the OS choose a free port, and sshd.getPort() reads the chosen one back after
    // start.
    sshd.setPort(0);
    // The host key is generated inside the temporary folder, so every test gets a fresh key file
    // that the rule deletes afterwards.
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(temp.getRoot().toPath().resolve("host.key")));
    sshd.setPasswordAuthenticator((user, password, session) -> user.equals("star") && password.equals("s3cret"));
    sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    sshd.start();
  }

  @After
  public void stopSsh() throws Exception {
    sshd.stop(true);
    StreamStar.sshFailCount = 0;
  }

  @Test
  public void settingsScreenFromMenuShowsAndStoresSshPreferences() throws Exception {
    StreamStar star = launch();
    RoboMenu menu = new RoboMenu(star);
    star.onCreateOptionsMenu(menu);
    star.onOptionsItemSelected(menu.findMenuItem("Settings"));
    Intent open = shadowOf(star).getNextStartedActivity();
    SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
    SettingsFragment fragment = (SettingsFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    ListView list = fragment.getView().findViewById(android.R.id.list);
    List<String> keys = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) {
      keys.add(((Preference) list.getItemAtPosition(i)).getKey());
    }
    assertEquals(List.of("use_ssh", "ssh_host", "ssh_port", "ssh_user", "ssh_password", "ssh_local_port", "ssh_remote_port"), keys);
    // Item 0 is the use_ssh checkbox; clicking it stores true, which the final map assertion
    // expects.
    shadowOf(list).performItemClick(0);
    String[] values = {"127.0.0.1", "2222", "star", "s3cret", "8081", "8000"};
    for (int i = 1; i < list.getCount(); i++) {
      shadowOf(list).performItemClick(i);
      EditTextPreference field = (EditTextPreference) list.getItemAtPosition(i);
      field.getEditText().setText(values[i - 1]);
      ((AlertDialog) field.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Idling lets the dialog close and the preference write finish before the next item is
      // clicked.
      idle();
    }
    assertEquals(Map.of("use_ssh", true, "ssh_host", "127.0.0.1", "ssh_port", "2222", "ssh_user", "star", "ssh_password", "s3cret",
        "ssh_local_port", "8081", "ssh_remote_port", "8000"), PreferenceManager.getDefaultSharedPreferences(app).getAll());
  }

  @Test
  public void serviceTunnelsLocalPortToWebServerUntilDestroyed() throws Exception {
    files.put("/", "behind the tunnel");
    int local = useSsh("s3cret", sshd.getPort());
    startService();
    // fetch returns null on any IOException, so polling continues until the forwarded port
    // actually serves the page.
    waitFor(() -> SshManager.isConnected() && "behind the tunnel".equals(fetch(local)));
    serviceController.destroy();
    serviceController = null;
    assertFalse(SshManager.isConnected());
    // The server closes its session asynchronously after the client disconnects, so this waits
    // rather than asserting at once.
    waitFor(() -> sshd.getActiveSessions().isEmpty());
  }

  @Test
  public void wrongPasswordOrMissingServerLeavesTunnelDown() throws Exception {
    // The first round reaches the server with a wrong password; the second uses a port that was
    // free when checked, so nothing should be listening there.
    for (int port : new int[] {sshd.getPort(), freePort()}) {
      useSsh("wrong", port);
      // The baseline is read before the service starts, so waitFor needs a new error from this
      // round.
      long failures = failures();
      startService();
      waitFor(() -> failures() > failures);
      assertFalse(SshManager.isConnected());
      serviceController.destroy();
    }
    serviceController = null;
  }

  @Test
  public void monitorShowsGreenThenRetryingAndRedFromFifthFailure() throws Exception {
    useSsh("s3cret", sshd.getPort());
    StreamStar star = launch();
    waitFor(SshManager::isConnected);
    star.pathField.setText(url + "music/");
    star.playButton.performClick();
    // The HTTP and the SSH check toasts
    waitFor(() -> ShadowToast.shownToastCount() == 2);
    assertTrue(ShadowToast.showedToast("SSH: Green"));
    sshd.stop(true);
    waitFor(() -> !SshManager.isConnected());
    // Resetting the counter makes the five manual checks count 1 to 5: the first four toast
    // Retrying and the fifth toasts Red (#5).
    StreamStar.sshFailCount = 0;
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      new SshConnectionTestTask(star).run();
      idle();
      shown.add(ShadowToast.getTextOfLatestToast());
    }
    assertEquals(List.of("SSH: Retrying", "SSH: Retrying", "SSH: Retrying", "SSH: Retrying", "SSH: Red (#5)"), shown);
  }

  private int useSsh(String password, int port) throws IOException {
    // The local port is the tunnel entrance; the remote port is the test web server's port, so
    // traffic reaches the files served there.
    int local = freePort();
    // commit writes synchronously, so the preferences are in place before the service or activity
    // reads them.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_ssh", true).putString("ssh_host", "127.0.0.1")
        .putString("ssh_port", "" + port).putString("ssh_user", "star").putString("ssh_password", password)
        .putString("ssh_local_port", "" + local).putString("ssh_remote_port", "" + server.getAddress().getPort()).commit();
    return local;
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static long failures() {
    // ERROR entries under the SshManager tag serve as the count of failed connection attempts.
    return ShadowLog.getLogsForTag("SshManager").stream().filter(log -> log.type == Log.ERROR).count();
  }

  private static String fetch(int port) {
    try (InputStream in = new URL("http://localhost:" + port + "/").openStream()) {
      return new String(in.readAllBytes(), UTF_8);
    } catch (IOException e) {
      return null;
    }
  }
}
