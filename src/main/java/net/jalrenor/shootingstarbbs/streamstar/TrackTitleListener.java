/*
 * Sets the shared track match flag to whether a track title equals the third search term, ignoring
 * case; a null term leaves the flag unchanged.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.sax.EndTextElementListener;

class TrackTitleListener implements EndTextElementListener {
    final Mp3ListLoader.Mp3ListSearchTask parseTask;
    final String[] searchTerms;
    TrackTitleListener(Mp3ListLoader.Mp3ListSearchTask parseTask, String[] searchTerms) {
        this.parseTask = parseTask;
        this.searchTerms = searchTerms;
    }
    public void end(String body) {
        if (searchTerms[2] != null)
            Mp3ListLoader.trackMatched = body.equalsIgnoreCase(searchTerms[2]);
    }
}
