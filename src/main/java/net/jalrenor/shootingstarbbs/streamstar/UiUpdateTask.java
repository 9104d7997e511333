/*
 * Timer task that posts the activity's progressUpdater onto the UI thread, because timer runs
 * happen on a background thread.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import java.util.TimerTask;

class UiUpdateTask extends TimerTask {
  final StreamStar star;

  @Override
  public void run() {
    star.runOnUiThread(star.progressUpdater);
  }

  UiUpdateTask(StreamStar star) {
    this.star = star;
  }
}
