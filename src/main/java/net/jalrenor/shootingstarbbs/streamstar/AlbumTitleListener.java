/*
 * Sets the shared album match flag to whether an album title, lowercased with US rules, starts
 * with the second search term; a null term leaves the flag as the previous album left it.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.sax.EndTextElementListener;

import java.util.Locale;

class AlbumTitleListener implements EndTextElementListener {
    final Mp3ListLoader.Mp3ListSearchTask parseTask;
    final String[] searchTerms;
    AlbumTitleListener(Mp3ListLoader.Mp3ListSearchTask parseTask, String[] searchTerms) {
        this.parseTask = parseTask;
        this.searchTerms = searchTerms;
    }
    public void end(String body) {
        if (searchTerms[1] != null)
            Mp3ListLoader.albumMatched = body.toLowerCase(Locale.US).startsWith(searchTerms[1]);
    }
}
