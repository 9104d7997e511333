// Stand-in for an analytics tracker, under the name the app calls: it logs each hit and sends
// nothing anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class l {
  private final String trackingId;

  l(String trackingId) {
    this.trackingId = trackingId;
  }

  public void a(Map<String, String> hit) {
    Log.i("Analytics", "(stand-in) " + trackingId + " " + hit);
  }
}
