/*
 * Cycles the artwork through three opacity levels on each tap and shows the song info text over
 * the faded image.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.view.View;

//Listener for m_songInfo click
class SongInfoButtonListener implements View.OnClickListener {
    final StreamStar activity;

    SongInfoButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_songInfo");
        // The cycle runs 255 (opaque, info hidden) to 100 (info shown) to 0 (artwork hidden) and
        // back to 255. Any other alpha matches no case and is applied unchanged.
        switch (activity.artworkAlpha) {
            case 0:
                activity.artworkAlpha = 255;
                activity.songInfoText.setVisibility(View.INVISIBLE);
                break;
            case 100:
                activity.artworkAlpha = 0;
                break;
            case 255:
                activity.artworkAlpha = 100;
                activity.songInfoText.setVisibility(View.VISIBLE);
                break;
        }
        activity.artworkView.setImageAlpha(activity.artworkAlpha);
    }//end onClick()
}//end SongInfoButtonListener
