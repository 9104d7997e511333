/*
 * Handles the play button by normalising the typed URL and taking one of four paths. An invalid
 * URL is rejected. A song or media file URL loads its folder and remembers the file name. A URL
 * that is the playlist's current one resumes playback or acts on the spinner's entry. Any other
 * URL is loaded as new and starts the background checks.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

// Listener for m_play click
class PlayButtonListener implements View.OnClickListener {
    final StreamStar activity;

    PlayButtonListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Log.d("StreamStar", "(m_play onClick) Initializing");

        StreamStarApplication.trackEvent("ui_action", "button_press", "m_play");
        String url = UrlTool.fixUrl(activity.pathField.getText().toString());
        // The fixed URL is written back so every later branch and playFromPathField see the same
        // text.
        activity.pathField.setText(url);

        // Reject invalid URLs
        if (!URLUtil.isValidUrl(url)) {
            Toast.makeText(activity, "Invalid HTTP URL", Toast.LENGTH_SHORT).show();
        } else if (PlaylistEntry.isSongUrl(url) || PlaylistEntry.isMediaFileUrl(url)) {
            // A URL ending in /music/a.mp3 is cut to end at /music/, and a.mp3 is kept in
            // searchSongName.
            int slashIndex = url.lastIndexOf("/");
            String newUrl = url.substring(0, slashIndex + 1);
            activity.searchSongName = url.substring(slashIndex + 1);
            activity.pathField.setText(newUrl);
            activity.playFromPathField();
        } else if (!activity.playlist.isEmpty() && activity.playlist.isCurrentUrl(url)) {
            // A paused player is resumed rather than restarted.
            if (activity.service.isPaused()) {
                activity.togglePause(false);
            } else {
                activity.playlist.setCurrentIndex(activity.directorySpinner.getSelectedItemPosition());
                // An index of -1 after syncing with the spinner leads to a plain reload of the
                // path.
                if (activity.playlist.getCurrentIndex() == -1) {
                    activity.playFromPathField();
                } else {
                    PlaylistEntry entry = activity.playlist.getCurrentEntry();

                    assert entry != null;

                    if (entry.isSong()) {
                        activity.statusText.setText("Playing");
                        activity.playMedia();
                    } else if (entry.isParentDirectory()) {
                        activity.statusText.setText("Loading parent directory");
                        String parentUrl = activity.playlist.getParentUrl();
                        if (parentUrl != null) {
                            activity.pathField.setText(parentUrl);
                        }
                        activity.playFromPathField();
                    } else if (entry.isSubdirectory()) {
                        activity.statusText.setText("Loading subdirectory");
                        activity.pathField.setText(activity.playlist.getCurrentEntryUrl());
                        activity.playFromPathField();
                    }
                }
            }
        } else {
            // This is a new URL
            activity.playFromPathField();
            // Mp3ListLoader gets the folder part of the URL, up to and including the last slash.
            new Mp3ListLoader(activity).checkForNewList(url.substring(0, url.lastIndexOf("/") + 1));

            activity.startHttpCheckTimer(url);
            activity.saveLastUrl(url);

            // The SSH test timer starts only when the activity reports SSH as enabled.
            if (activity.isSshEnabled()) {
                activity.startSshTestTimer();
            }
        }
    }//end onClick()
}//end PlayButtonListener
