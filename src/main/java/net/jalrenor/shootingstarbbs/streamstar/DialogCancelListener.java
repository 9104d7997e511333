package net.jalrenor.shootingstarbbs.streamstar;

import android.content.DialogInterface;

// Cancels the dialog it is attached to
class DialogCancelListener implements DialogInterface.OnClickListener {

    final DirectoryListActivity.FetchHtmlTask dirListener;

    DialogCancelListener(DirectoryListActivity.FetchHtmlTask dirListener) {
        this.dirListener = dirListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel also fires the dialog's OnCancelListener if one is set; dirListener is not used
        // here.
        dialog.cancel();
    }
}//end DialogCancelListener
