/*
 * Handles a tap on the end button by logging a ui_action event and asking the activity to quit.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.view.View;

//Listener for m_end click
class EndButtonListener implements View.OnClickListener {
    final StreamStar activity;

    EndButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_end");
        activity.quitApp();
    }//end onClick()
}//end EndButtonListener
