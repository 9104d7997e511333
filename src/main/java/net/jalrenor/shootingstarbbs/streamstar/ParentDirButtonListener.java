/*
 * Handles the up button: logs the press, then switches the activity to the parent URL if the
 * playlist holds a parent-directory entry, or shows a short toast if it does not.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.view.View;
import android.widget.Toast;

// Listener for m_up click
class ParentDirButtonListener implements View.OnClickListener {
    final StreamStar activity;

    ParentDirButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_up");

        // Handle parent directory
        int parentIndex = activity.playlist.findParentIndex();
        // An index of -1 means the playlist has no parent entry.
        if (parentIndex != -1) {
            activity.changePathsBecauseUserClickedOnSpinner(activity.playlist.getParentUrl());
        } else {
            Toast errToast = Toast.makeText(activity, "No parent directory!", Toast.LENGTH_SHORT);
            errToast.show();
        }
    }//end onClick()
}//end ParentDirButtonListener
