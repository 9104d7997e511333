/*
 * Declining the new list only refreshes StreamStar.hasMp3List from whether a local MP3List.xml
 * exists; the owner task is stored but not used here.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.content.DialogInterface;

class NoClickListener implements DialogInterface.OnClickListener {
    final Mp3ListLoader.NewListCheckTask owner;
    NoClickListener(Mp3ListLoader.NewListCheckTask owner) {
        this.owner = owner;
    }
    public void onClick(DialogInterface dialog, int id) {
        StreamStar.hasMp3List = Mp3ListLoader.isMp3ListDownloaded();
    }
}
