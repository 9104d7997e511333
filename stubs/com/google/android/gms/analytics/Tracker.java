// Stand-in for an analytics tracker: it logs each hit and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
  private final String trackingId;

  Tracker(String trackingId) {
    this.trackingId = trackingId;
  }

  public void send(Map<String, String> hit) {
    Log.i("Analytics", "(stand-in) " + trackingId + " " + hit);
  }
}
