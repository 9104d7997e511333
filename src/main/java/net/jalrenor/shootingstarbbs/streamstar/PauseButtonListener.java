/*
 * Handles a tap on the pause button by logging a ui_action event and letting the activity toggle
 * between paused and playing.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.view.View;

//Listener for m_pause click
class PauseButtonListener implements View.OnClickListener {
    
    final StreamStar activity;
    
    PauseButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_pause");
        activity.togglePause();
    }//end onClick()
}//end PauseButtonListener
