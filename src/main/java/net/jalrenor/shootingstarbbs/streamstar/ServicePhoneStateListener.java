package net.jalrenor.shootingstarbbs.streamstar;

import android.telephony.PhoneStateListener;

class ServicePhoneStateListener extends PhoneStateListener {
  final StreamStarService service;

  /**
   * Call state changes are dropped when no status listener is registered.
   */
  public void onCallStateChanged(int state, String phoneNumber) {
    if (StreamStarService.statusListener != null)
      StreamStarService.statusListener.onStatus(state, phoneNumber);
  }

  ServicePhoneStateListener(StreamStarService service) {
    this.service = service;
  }
}
