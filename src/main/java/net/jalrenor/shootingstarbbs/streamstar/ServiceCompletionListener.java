/*
 * When a track ends, unregisters the noisy-audio receiver, clears the paused flag and calls
 * startPlayback. It then notifies the static completionListener if one is set.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.media.MediaPlayer;

class ServiceCompletionListener implements MediaPlayer.OnCompletionListener {
  final StreamStarService service;

  public void onCompletion(MediaPlayer player) {
    service.unregisterNoisyReceiver();
    service.updatePaused(false);
    service.startPlayback();
    if (StreamStarService.completionListener != null)
      StreamStarService.completionListener.onCompletion();
  }

  ServiceCompletionListener(StreamStarService service) {
    this.service = service;
  }
}
