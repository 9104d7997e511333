/*
 * Releases the MediaPlayer as soon as playback completes, so that player object must not be used
 * again after completion.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.media.MediaPlayer;

class PlayerReleaseListener implements MediaPlayer.OnCompletionListener {
  final StreamStarService service;

  @Override
  public void onCompletion(MediaPlayer player) {
    player.release();
  }

  PlayerReleaseListener(StreamStarService service) {
    this.service = service;
  }
}
