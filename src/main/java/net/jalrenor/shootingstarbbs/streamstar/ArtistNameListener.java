/*
 * Sets the shared artist match flag to whether an artist name equals the first search term,
 * ignoring case; with a null term the flag keeps whatever value it already had.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.sax.EndTextElementListener;

class ArtistNameListener implements EndTextElementListener {
    final Mp3ListLoader.Mp3ListSearchTask parseTask;
    final String[] searchTerms;
    ArtistNameListener(Mp3ListLoader.Mp3ListSearchTask parseTask, String[] searchTerms) {
        this.parseTask = parseTask;
        this.searchTerms = searchTerms;
    }
    public void end(String body) {
        if (searchTerms[0] != null)
            Mp3ListLoader.artistMatched = body.equalsIgnoreCase(searchTerms[0]);
    }
}
