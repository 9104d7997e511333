package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Holds one SSH session that forwards localPort on this device to remotePort on the SSH host, so
 * the server can be streamed from http://localhost:localPort/. SettingsFragment.loadSshSettings
 * sets the fields.
 */
final class SshManager {
  static String host = "";
  static int port = 22;
  static String user = "";
  static String password = "";
  static int localPort;
  static int remotePort;
  private static volatile Session session;

  // Connects on a thread of its own, since the service calls this from onCreate
  static void connect() {
    new Thread(SshManager::openSession).start();
  }

  private static synchronized void openSession() {
    try {
      session = new JSch().getSession(user, host, port);
      session.setPassword(password);
      session.setConfig("StrictHostKeyChecking", "no");
      session.connect(30000);
      session.setPortForwardingL(localPort, host, remotePort);
      Log.i("SshManager", "(connect) Forwarding localhost:" + localPort + " to " + host + ":" + remotePort);
    } catch (JSchException e) {
      Log.e("SshManager", "(connect) " + e.getMessage(), e);
      disconnect();
    }
  }

  static void disconnect() {
    if (session != null) {
      session.disconnect();
    }
  }

  static boolean isConnected() {
    return session != null && session.isConnected();
  }

  static String getHost() {
    return host;
  }
}
