/*
 * Runnable that asks the activity to refresh its playback position each time it runs.
 */
package net.jalrenor.shootingstarbbs.streamstar;

class ControlRunnable implements Runnable {
  final StreamStar star;

  public void run() {
    star.updatePlaybackPosition();
  }

  ControlRunnable(StreamStar star) {
    this.star = star;
  }
}
