/*
 * Binds the activity to StreamStarService. On connect it stores the service and refreshes the
 * playback UI and pause icon. If the service is already playing, it restores the path, title and
 * file info from the service settings and starts the position timer. On disconnect it stops the
 * timer before clearing the service reference.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

class StreamServiceConnection implements ServiceConnection {
  final StreamStar star;

  public void onServiceConnected(ComponentName name, IBinder binder) {
    Log.d("StreamStar", "(onServiceConnected) StreamStarService connected");

    // The cast to LocalBinder works only for a binding within the same process.
    star.service = ((StreamStarService.LocalBinder) binder).getService();
    star.updatePlaybackUi();

    star.pauseButton.setImageResource((star.service.isPaused()) ? R.drawable.ic_pause_red : R.drawable.ic_pause);

    if (star.service.isPlaying()) {
      Log.i("StreamStar", "(onServiceConnected) MusicPlayer already playing");
      star.pathField.setText(StreamStarService.getSettings().getPath());

      star.setTitleText(StreamStarService.getSettings().getTitle());
      star.setFileInfoText(StreamStarService.getSettings().getFileInfo());
      star.startPositionTimer();
    }
  }

  public void onServiceDisconnected(ComponentName name) {
    Log.d("StreamStar", "(onServiceDisconnected) StreamStarService disconnected");
    star.stopPositionTimer();

    // Any code that uses star.service must handle null from this point on.
    star.service = null;
    Toast.makeText(star, "StreamStarService disconnected", Toast.LENGTH_SHORT).show();
  }

  StreamServiceConnection(StreamStar star) {
    this.star = star;
  }
}
