package net.jalrenor.shootingstarbbs.streamstar;

import android.telephony.PhoneStateListener;

class ServicePhoneStateListener extends PhoneStateListener {
  final StreamStarService service;

  /**
   * Call state changes are dropped when no call state listener is registered.
   */
  public void onCallStateChanged(int state, String phoneNumber) {
    if (StreamStarService.callStateListener != null)
      StreamStarService.callStateListener.onCallStateChanged(state, phoneNumber);
  }

  ServicePhoneStateListener(StreamStarService service) {
    this.service = service;
  }
}
