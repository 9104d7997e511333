/*
 * Once the player is prepared, clears the error message and the preparing flag, then starts
 * playback at the saved volume. It launches a metadata fetch for the current entry before
 * notifying the static readyListener.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.media.MediaPlayer;

class ServicePreparedListener implements MediaPlayer.OnPreparedListener {
  final StreamStarService service;

  public void onPrepared(MediaPlayer player) {
    service.errorMessage = "";
    // Cleared before startPlayer, because the media-button handlers refuse commands while
    // isPreparing is true.
    service.setPreparing(false);
    service.registerNoisyReceiver();
    service.updatePaused(false);

    service.startPlayer();
    service.updateStreamVolume(StreamStarService.settings.getVolume());
    service.startMetaDataTask(StreamStarService.settings.getCurrentEntryUrl());

    if (StreamStarService.readyListener != null)
      StreamStarService.readyListener.onReady();
  }

  ServicePreparedListener(StreamStarService service) {
    this.service = service;
  }
}
