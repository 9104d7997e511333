/*
 * Process-wide setup and analytics helpers. onCreate turns off HTTP keep-alive and caches the
 * device's ANDROID_ID and the application context in static fields; the static helpers here read
 * those fields, so they depend on onCreate having run. getTracker lazily builds one Google
 * Analytics tracker per TrackerType from its XML configuration and reuses it afterwards.
 * trackEvent sends events through the app tracker except on the test device or in debuggable
 * builds.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class StreamStarApplication extends Application {
  private static String androidId = "";
  private final HashMap<TrackerType, Tracker> trackers = new HashMap<>();
  @SuppressLint("StaticFieldLeak")
  private static Context appContext;

  @Override
  public void onCreate() {
    super.onCreate();
    // This applies to every HttpURLConnection in the process, so connections are not pooled for
    // reuse.
    System.setProperty("http.keepAlive", "false");
    androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    appContext = getApplicationContext();
  }


  public static Context getAppContext() {
    return appContext;
  }


  static boolean isTestDevice() {
    return getAndroidId().equals("0000000000000000");   // i.e. the reference test device
  }


  /**
   * Synchronized so that concurrent first calls for one type cannot create two trackers.
   * ECOMMERCE_TRACKER, and any other type, falls to the last branch.
   */
  synchronized Tracker getTracker(TrackerType trackerId) {
    if (!trackers.containsKey(trackerId)) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      Tracker t;

      if (trackerId == TrackerType.APP_TRACKER) {
        t = analytics.newTracker(R.xml.app_tracker);
      } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
        t = analytics.newTracker(R.xml.global_tracker);
      } else {
        t = analytics.newTracker(R.xml.ecommerce_tracker);
      }

      trackers.put(trackerId, t);
    }
    return trackers.get(trackerId);
  }


  static void trackEvent(String category, String action, String label) {
    if (!isTestDevice() && !isDebuggable()) {
      // Casts the context cached in onCreate back to this class to reach the tracker cache.
      StreamStarApplication application = (StreamStarApplication) getAppContext();
      Tracker t = application.getTracker(TrackerType.APP_TRACKER);
      // Build and send an Event.
      t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }
  }


  // True for debuggable builds and for the emulator
  synchronized static boolean isDebuggable() {
    boolean debuggable = ((getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    return debuggable | Build.PRODUCT.contains("sdk");
  }


  public static String getAndroidId() {
    return androidId;
  }


  enum TrackerType {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER
  }
}
