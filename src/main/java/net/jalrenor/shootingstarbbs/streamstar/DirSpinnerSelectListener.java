/*
 * Reacts to a new selection in the activity's directory spinner by making the selected position
 * the playlist's current entry and acting on it. Songs and media files start playback. The
 * parent-directory and subdirectory entries are loaded by putting their URL in the path field and
 * reloading from it.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

//Listener for m_directorySpinner selection change
class DirSpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    final StreamStar activity;

    DirSpinnerSelectListener(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> generic, View view,
                               int position, long id) {
        StreamStarApplication.trackEvent("ui_action", "button_press", "m_dirSpinner");

        // Fires every time m_directorySpinner's selected item is changed; i.e. a user click
        Log.d("StreamStar", "*** onItemSelected fired for "
                + activity.directorySpinner.getSelectedItem().toString());

        // The spinner position is used directly as the playlist index, so getCurrentEntry and
        // playMedia read the entry the user just picked.
        activity.playlist.setCurrentIndex(activity.directorySpinner.getSelectedItemPosition());
        PlaylistEntry entry = activity.playlist.getCurrentEntry();

        assert entry != null;

        if (entry.isSong() || entry.isMediaFile()) {
            activity.playMedia();
        } else if (entry.isParentDirectory()) {
            activity.statusText.setText("Loading parent directory");
            // With no parent URL, the path field keeps its old text and that same path is
            // reloaded.
            String parentUrl = activity.playlist.getParentUrl();
            if (parentUrl != null) {
                activity.pathField.setText(parentUrl);
            }
            activity.playFromPathField();
        } else if (entry.isSubdirectory()) {
            activity.statusText.setText("Loading subdirectory");
            // playFromPathField reads the path field, so the field must be set before the call.
            activity.pathField.setText(activity.playlist.getCurrentEntryUrl());
            activity.playFromPathField();
        }
    }//end onItemSelected

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        Toast errToast = Toast.makeText(activity, "Nothing selected", Toast.LENGTH_SHORT);
        errToast.show();
    }//end onNothingSelected()
}//end DirSpinnerSelectListener
