/*
 * Advances the playlist to the next playable entry, but only when the path field still shows the
 * playlist's current URL. It then moves the spinner and the path field to that entry and switches
 * playback to it only if something was already playing.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;
import android.view.View;

//Listener for m_skipForward click
class SkipForwardButtonListener implements View.OnClickListener {
    final StreamStar activity;

    SkipForwardButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_skipForward");

        if (!activity.playlist.isEmpty() && activity.playlist.isCurrentUrl(activity.pathField.getText().toString())) {

            // Skipping is refused mid-preparation, and a false advanceToNextPlayable leaves the UI
            // untouched.
            if (activity.service.isPreparing()) {
                return;
            }

            if (!activity.playlist.advanceToNextPlayable()) {
                return;
            }

            activity.directorySpinner.setSelection(activity.playlist.getCurrentIndex(), true);
            activity.pathField.setText(activity.playlist.getCurrentDecodedUrl());

            try {
                // Play next song if something is playing
                if (activity.service.isPlaying()) {
                    // Resetting first returns the player to idle, so the next entry's source can
                    // be set by playMedia.
                    activity.service.resetPlayer();
                    activity.playMedia();
                }
            } catch (IllegalStateException e) {
                activity.statusText.setText("ERROR (IllegalStateException)");
                Log.e("StreamStar", "ERROR: " + e.getMessage(), e);
            }
        }
    }//end onClick()
}//end SkipForwardButtonListener
