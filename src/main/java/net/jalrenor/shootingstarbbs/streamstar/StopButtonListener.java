/*
 * Handles the stop button by making play clickable again. Unless the service is preparing, it also
 * resets the player and returns the UI to a stopped state.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;
import android.view.View;

//Listener for m_stop click
class StopButtonListener implements View.OnClickListener {
    final StreamStar activity;

    StopButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_stop");
        activity.playButton.setClickable(true);

        try {
            // Stop MediaPlayer
            if (!activity.service.isPreparing()) {
                activity.service.resetPlayer();
                activity.pauseButton.setImageResource(R.drawable.ic_pause);
                activity.statusText.setText("Stopped/Reset");
                activity.songInfoText.setText("");
                // With nothing playing after the reset, the directory spinner listener is
                // re-enabled and the position timer stopped.
                activity.enableDirSpinnerListener();
                activity.stopPositionTimer();
            }
        } catch (IllegalStateException e) {
            activity.statusText.setText("ERROR (IllegalStateException)");
            Log.e("StreamStar", "ERROR: " + e.getMessage(), e);
        } //end try-catch
    }//end onClick()
}//end StopButtonListener
