/*
 * Accepting the new list starts a download task on the owner's enclosing loader, using the base
 * URL the check task used.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.content.DialogInterface;

class YesClickListener implements DialogInterface.OnClickListener {
    final Mp3ListLoader.NewListCheckTask owner;
    YesClickListener(Mp3ListLoader.NewListCheckTask owner) {
        this.owner = owner;
    }
    public void onClick(DialogInterface dialog, int id) {
        owner.outer.new Mp3ListDownloadTask().execute(owner.baseUrl);
    }
}
