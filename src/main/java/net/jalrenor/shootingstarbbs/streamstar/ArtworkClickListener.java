/*
 * Handles a tap on the artwork image by logging a ui_action event and making the activity's song
 * info text visible.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.view.View;

//Listener for m_artworkImageView click
class ArtworkClickListener implements View.OnClickListener {
    final StreamStar activity;

    ArtworkClickListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_artworkImageView");
        activity.songInfoText.setVisibility(View.VISIBLE);
    }
}
