/*
 * Forwards the playlist-ready callback from M3uLoader to the activity, which then processes the
 * newly loaded playlist.
 */
package net.jalrenor.shootingstarbbs.streamstar;

class CompletionCallbackListener implements M3uLoader.OnM3uReadyListener {
  final StreamStar star;

  public void onM3uReady() {
    star.processNewPlaylist();
  }

  CompletionCallbackListener(StreamStar star) {
    this.star = star;
  }
}
