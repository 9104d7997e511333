/*
 * Adds each track filename to the search task's results while the shared track or artist match
 * flag is set, so all tracks of a matched artist are collected.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.sax.EndTextElementListener;

class TrackFilenameListener implements EndTextElementListener {
    final Mp3ListLoader.Mp3ListSearchTask parseTask;
    TrackFilenameListener(Mp3ListLoader.Mp3ListSearchTask parseTask) {
        this.parseTask = parseTask;
    }
    public void end(String body) {
        if (Mp3ListLoader.trackMatched || Mp3ListLoader.artistMatched) {
            parseTask.results.add(body);
        }
    }
}
