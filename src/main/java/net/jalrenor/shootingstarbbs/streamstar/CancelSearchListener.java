/*
 * When the search progress dialog is cancelled, cancels the search task and allows its running
 * thread to be interrupted.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.content.DialogInterface;

class CancelSearchListener implements DialogInterface.OnCancelListener {
    final Mp3ListLoader.Mp3ListSearchTask task;
    CancelSearchListener(Mp3ListLoader.Mp3ListSearchTask task) {
        this.task = task;
    }
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
