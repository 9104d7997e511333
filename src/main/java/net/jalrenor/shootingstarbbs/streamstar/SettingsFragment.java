/*
 * Shows the preferences screen from R.xml.preferences, and copies the stored SSH tunnel values
 * from the default SharedPreferences into SshManager's static fields.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * Shows the SSH tunnel preferences, stored in the default preferences.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }

  // Hands the stored SSH settings to SshManager
  static void loadSshSettings(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    SshManager.host = sp.getString("ssh_host", "");
    // Ports are saved as strings, so each stored value must be a decimal integer or parseInt
    // throws; keys never saved fall back to 22, 8080 and 80.
    SshManager.port = Integer.parseInt(sp.getString("ssh_port", "22"));
    SshManager.user = sp.getString("ssh_user", "");
    SshManager.password = sp.getString("ssh_password", "");
    SshManager.localPort = Integer.parseInt(sp.getString("ssh_local_port", "8080"));
    SshManager.remotePort = Integer.parseInt(sp.getString("ssh_remote_port", "80"));
  }
}
