/*
 * Before each test, an HTTP server on a free loopback port answers from the files map, the
 * service's static playlist is cleared and a test tone is registered with ShadowMediaPlayer; after
 * each, the activity, service and server are torn down in that order. launch builds the service
 * first so the activity's bindService connects to it, and waitFor lets tests poll background work
 * by running the main looper between sleeps.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part in the tests: starts the service and the launcher activity as Android would,
 * and serves folders, playlists and MP3List.xml from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
  final Application app = RuntimeEnvironment.getApplication();
  final Map<String, String> files = new HashMap<>();
  HttpServer server;
  String url;
  ServiceController<StreamStarService> serviceController;
  ActivityController<? extends Activity> activityController;

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Runs of slashes are collapsed, e.g. "/music//one.mp3" looks up "/music/one.mp3".
      String body = files.get(exchange.getRequestURI().getPath().replaceAll("/+", "/"));
      byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
      exchange.getResponseHeaders().add("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
      // Length -1 sends no body, used for a 404 and for an empty file.
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // Clears the playlist the service holds statically, so no test sees the previous one's.
    StreamStarService.setSettings(null);
    media("android.resource://" + app.getPackageName() + "/" + R.raw.tone, 300);
  }

  @After
  public void stopAll() {
    // The activity goes first, and the looper is run so its onDestroy unbinds before the service
    // is destroyed.
    if (activityController != null) {
      activityController.destroy();
      idle();
    }
    if (serviceController != null) {
      serviceController.destroy();
    }
    server.stop(0);
  }

  StreamStarService startService() {
    serviceController = Robolectric.buildService(StreamStarService.class).create();
    // Registers this service's binder so a bindService from the activity reaches this instance.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamStarService.class),
        serviceController.get().onBind(null));
    return serviceController.get();
  }

  StreamStar launch() throws Exception {
    startService();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The main activity is found through the launcher intent, as the system would start it.
    Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    activityController = Robolectric.buildActivity(main, launch).setup();
    StreamStar star = (StreamStar) activityController.get();
    idle();
    return star;
  }

  static void media(String url, int durationMs) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Runs the main looper until the background work the condition waits for has arrived
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 500 rounds of 20 ms, about ten seconds.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      idle();
    }
    if (!condition.getAsBoolean()) {
      throw new AssertionError("Timed out");
    }
  }
}
