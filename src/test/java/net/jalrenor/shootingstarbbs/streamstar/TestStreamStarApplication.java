package net.jalrenor.shootingstarbbs.streamstar;

import android.provider.Settings;

// Robolectric's device has no ANDROID_ID, which a real device always has: give it one first.
public class TestStreamStarApplication extends StreamStarApplication {
  @Override
  public void onCreate() {
    Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
    super.onCreate();
  }
}
