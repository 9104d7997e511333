/*
 * Forwards MediaPlayer info events to the static infoListener on StreamStarService.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.media.MediaPlayer;

class ServiceInfoListener implements MediaPlayer.OnInfoListener {
  final StreamStarService service;

  public boolean onInfo(MediaPlayer player, int what, int extra) {
    if (StreamStarService.infoListener != null)
      StreamStarService.infoListener.onInfo(what, extra);
    // Always reports the event as handled, even when no listener is registered.
    return true;
  }

  ServiceInfoListener(StreamStarService service) {
    this.service = service;
  }
}
