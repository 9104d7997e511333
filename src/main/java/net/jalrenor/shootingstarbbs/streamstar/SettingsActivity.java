package net.jalrenor.shootingstarbbs.streamstar;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

/**
 * This class sets up the settings/preferences screen (via SettingsFragment).
 */

public class SettingsActivity extends Activity {

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d("SettingsActivity", "(onCreate)");

    // replace rather than add, so a recreated activity ends up with one settings fragment instead
    // of stacking another.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);         // Binds volume button(s) to media control
  }
}
