/*
 * Adds each non-empty album path to the search task's results while the shared artist or album
 * match flag, set by an earlier name or title element, is true.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.sax.EndTextElementListener;

class AlbumPathListener implements EndTextElementListener {
    final Mp3ListLoader.Mp3ListSearchTask parseTask;
    AlbumPathListener(Mp3ListLoader.Mp3ListSearchTask parseTask) {
        this.parseTask = parseTask;
    }
    public void end(String body) {
        if ((Mp3ListLoader.artistMatched || Mp3ListLoader.albumMatched) && !body.isEmpty())
            parseTask.results.add(body);
    }
}
