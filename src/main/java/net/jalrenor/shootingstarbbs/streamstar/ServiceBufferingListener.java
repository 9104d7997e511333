/*
 * Relays buffering percentages from the service's MediaPlayer to the static bufferingListener on
 * StreamStarService, which every instance shares.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.media.MediaPlayer;

class ServiceBufferingListener implements MediaPlayer.OnBufferingUpdateListener {
  final StreamStarService service;

  /**
   * Progress is forwarded only when a buffering listener is registered.
   */
  public void onBufferingUpdate(MediaPlayer player, int percent) {
    if (StreamStarService.bufferingListener != null)
      StreamStarService.bufferingListener.onBufferingUpdate(percent);
  }

  ServiceBufferingListener(StreamStarService service) {
    this.service = service;
  }
}
