/*
 * Steps the playlist back to the previous entry, but only when the path field still shows the
 * playlist's current URL. It then updates the spinner and the path field to match and restarts
 * playback on that entry only if something was playing.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;
import android.view.View;

//Listener for m_skipBackward click
class SkipBackwardButtonListener implements View.OnClickListener {
    final StreamStar activity;

    SkipBackwardButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_skipBackward");
        if (!activity.playlist.isEmpty() && activity.playlist.isCurrentUrl(activity.pathField.getText().toString())) {

            // Both this check and a false rewindToPrevious return before any UI change.
            if (activity.service.isPreparing()) {
                return;
            }

            if (!activity.playlist.rewindToPrevious()) {
                return;
            }

            activity.directorySpinner.setSelection(activity.playlist.getCurrentIndex(), true);
            activity.pathField.setText(activity.playlist.getCurrentDecodedUrl());

            try {
                // Play previous song if something is playing
                if (activity.service.isPlaying()) {
                    // The player is reset before playMedia so the new entry's source is set on an
                    // idle player.
                    activity.service.resetPlayer();
                    activity.playMedia();
                }
            } catch (IllegalStateException e) {
                activity.statusText.setText("ERROR (" + e.getMessage() + ")");
                Log.e("StreamStar", "ERROR: " + e.getMessage(), e);
            }
        }
    }//end onClick()
}//end SkipBackwardButtonListener
