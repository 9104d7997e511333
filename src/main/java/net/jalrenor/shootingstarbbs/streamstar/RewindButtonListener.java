/*
 * Handles the rewind button by seeking the service's player back to the start. If the player is in
 * a state that rejects the seek, an error status is shown instead.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;
import android.view.View;

//Listener for m_rewind
class RewindButtonListener implements View.OnClickListener {
    final StreamStar activity;

    RewindButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_rewind");

        try {
            // Rewind song
            if (!activity.service.isPreparing()) {
                activity.service.seekTo(0);
            }
        } catch (IllegalStateException e) {
            activity.statusText.setText("ERROR (IllegalStateException)");
            Log.e("StreamStar", "ERROR: " + e.getMessage(), e);
        } //end try-catch

    }//end onClick()
}//end RewindButtonListener
