// Stand-in for the analytics service's entry point: an analytics service is not rebuilt here. It
// hands out trackers named after their configuration files, and its trackers only log their hits.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
  private static GoogleAnalytics instance;
  private final Context context;

  private GoogleAnalytics(Context context) {
    this.context = context.getApplicationContext();
  }

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics(context);
    }
    return instance;
  }

  /** A tracker for the configuration in res/xml: its id is the text of ga_trackingId. */
  public Tracker newTracker(int configResId) {
    String trackingId = "";
    try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.getEventType() == XmlPullParser.TEXT) {
          trackingId = parser.getText().trim();
        }
      }
    } catch (Exception e) {
      Log.w("Analytics", "(stand-in) Unreadable tracker configuration " + configResId, e);
    }
    return new Tracker(trackingId);
  }

  public void setDryRun(boolean dryRun) {
    Log.d("Analytics", "(stand-in) Dry run set to " + dryRun);
  }
}
