package net.jalrenor.shootingstarbbs.streamstar;

import android.content.DialogInterface;

// Cancels the dialog it is attached to
class DialogCancelListener implements DialogInterface.OnClickListener {

    final DirectoryListActivity.FetchHtmlTask fetchTask;

    DialogCancelListener(DirectoryListActivity.FetchHtmlTask fetchTask) {
        this.fetchTask = fetchTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel also fires the dialog's OnCancelListener if one is set; fetchTask is not used
        // here.
        dialog.cancel();
    }
}//end DialogCancelListener
