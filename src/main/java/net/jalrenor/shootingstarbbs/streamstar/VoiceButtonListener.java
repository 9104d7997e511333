package net.jalrenor.shootingstarbbs.streamstar;

import android.app.AlertDialog;
import android.view.View;

//Listener for m_voice click
class VoiceButtonListener implements View.OnClickListener {
    final StreamStar activity;

    VoiceButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_voice");
        // While something plays, the user is asked to stop it before the search starts.
        if (activity.service.isPlaying()) {
            new AlertDialog.Builder(activity)
                    .setTitle("StreamStar")
                    .setMessage("Stop playback and search by voice?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes", new ResetClickListener(activity))
                    .show();
        } else {
            activity.startVoiceRecognition();
        }
    }//end onClick()
}//end VoiceButtonListener
