/*
 * Maps media-session transport commands to StreamStarService calls, logging each one and recording
 * a tracking event. Skip-next restarts through startPlayback, skip-previous through
 * startPlaybackFallback, and pause calls pausePlayer; these three act only while the service is
 * playing and not preparing. Play and stop act whenever the service is not preparing. Each handler
 * finishes by calling the superclass method.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.content.Intent;
import android.media.session.MediaSession;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

class MediaSessionCallback extends MediaSession.Callback {
  final StreamStarService service;

  @Override
  public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
    Log.d("StreamStarService", "onMediaButtonEvent called: " + mediaButtonIntent);
    // The key event may be absent; null is tolerated here, and only key-down presses are logged.
    KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
      Log.d("StreamStarService", "onMediaButtonEvent Received command: " + keyEvent);

    // Returning the superclass result lets the framework turn the key event into the onPlay,
    // onPause and skip callbacks below.
    return super.onMediaButtonEvent(mediaButtonIntent);
  }

  @Override
  public void onSkipToNext() {
    Log.d("StreamStarService", "onSkipToNext called (media button pressed)");
    StreamStarApplication.trackEvent("bt_action", "button_press", "onSkipToNext");
    Toast.makeText(service.getApplicationContext(), "onSkipToNext called", Toast.LENGTH_SHORT).show();

    // Ignored while nothing is playing or while the player is still preparing.
    if (!service.isPreparing() && service.isPlaying())
      service.startPlayback();

    super.onSkipToNext();
  }

  @Override
  public void onSkipToPrevious() {
    Log.d("StreamStarService", "onSkipToPrevious called (media button pressed)");
    StreamStarApplication.trackEvent("bt_action", "button_press", "onSkipToPrevious");
    Toast.makeText(service.getApplicationContext(), "onSkipToPrevious called", Toast.LENGTH_SHORT).show();

    if (!service.isPreparing() && service.isPlaying())
      service.startPlaybackFallback();

    super.onSkipToPrevious();
  }

  @Override
  public void onPause() {
    Log.d("StreamStarService", "onPause called (media button pressed)");
    StreamStarApplication.trackEvent("bt_action", "button_press", "onPause");
    Toast.makeText(service.getApplicationContext(), "onPause called", Toast.LENGTH_SHORT).show();

    if (!service.isPreparing() && service.isPlaying())
      service.pausePlayer();

    super.onPause();
  }

  @Override
  public void onPlay() {
    Log.d("StreamStarService", "onPlay called (media button pressed)");
    StreamStarApplication.trackEvent("bt_action", "button_press", "onPlay");

    // Play is not gated on isPlaying, only on isPreparing.
    if (!service.isPreparing())
      service.startPlayer();

    super.onPlay();
  }

  @Override
  public void onStop() {
    Log.d("StreamStarService", "onStop called (media button pressed)");
    StreamStarApplication.trackEvent("bt_action", "button_press", "onStop");

    // Stop, like play, is refused only while preparing.
    if (!service.isPreparing())
      service.resetPlayer();

    super.onStop();
  }

  MediaSessionCallback(StreamStarService service) {
    this.service = service;
  }
}
