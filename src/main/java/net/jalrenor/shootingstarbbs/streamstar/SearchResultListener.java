/*
 * Turns voice-search matches from Mp3ListLoader into playback. Several matches go to the
 * multi-server result handler, a single match is played directly, and no match shows a toast
 * quoting the voice query.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

class SearchResultListener implements Mp3ListLoader.OnMp3ListParsedListener {
  final StreamStar star;

  public void onMatchesFound(ArrayList<String> matches) {
    // Both playing branches need the static serverUrl. Without it, even a non-empty match list
    // falls through to the no-match toast.
    if (matches.size() > 1 && Mp3ListLoader.serverUrl != null)
      star.handleMultiServerSearchResults(matches, StreamStar.RESULT_LIST_REQUEST);
    else if (matches.size() != 0 && Mp3ListLoader.serverUrl != null) {
      star.pathField.setText(Mp3ListLoader.serverUrl + matches.get(0));
      star.playlistIndex = -1;
      // Resets playlistIndex to -1 before the simulated play press.
      star.playButton.performClick();
    } else {
      Log.d("StreamStar", "XMLParse results size is zero");
      Toast.makeText(star, "No match found for \"" + StreamStar.voiceQuery + "\".", Toast.LENGTH_LONG).show();
    }
  }

  SearchResultListener(StreamStar star) {
    this.star = star;
  }
}
