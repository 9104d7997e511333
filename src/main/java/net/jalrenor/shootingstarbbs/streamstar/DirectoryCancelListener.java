/*
 * Cancels the directory HTML fetch task when its dialog is cancelled, passing true so a fetch
 * already running in the background may be interrupted.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.content.DialogInterface;

class DirectoryCancelListener implements DialogInterface.OnCancelListener {
  final DirectoryListActivity.FetchHtmlTask holder;

  @Override
  public void onCancel(DialogInterface dialog) {
    holder.cancel(true);
  }

  DirectoryCancelListener(DirectoryListActivity.FetchHtmlTask fetchHtmlTask) {
    holder = fetchHtmlTask;
  }
}
