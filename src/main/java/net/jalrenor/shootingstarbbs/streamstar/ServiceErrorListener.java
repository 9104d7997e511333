/*
 * Builds a readable error message on the service from MediaPlayer's what and extra codes, plays a
 * tone, and forwards the raw codes to the static errorListener if one is set.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.media.MediaPlayer;
import android.util.Log;

class ServiceErrorListener implements MediaPlayer.OnErrorListener {
  final StreamStarService service;

  public boolean onError(MediaPlayer player, int what, int extra) {
    service.updatePaused(false);

    service.errorMessage = "";
    // The what code picks the prefix; any unlisted code becomes "Undefined Error".
    switch (what) {
      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        service.errorMessage = "[ Unsupported ";
        break;
      case MediaPlayer.MEDIA_ERROR_MALFORMED:
        service.errorMessage = "[ Malformed Data ";
        break;
      case MediaPlayer.MEDIA_ERROR_IO:
        service.errorMessage = "[ Network Error ";
        break;
      case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        service.errorMessage = "[ Timed Out ";
        break;
      case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        service.errorMessage = "[ Unknown Error ";
        break;
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        service.errorMessage = "[ Server Died ";
        break;
      case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        service.errorMessage = "[ Cannot Stream ";
        break;
      default:
        service.errorMessage = "[ Undefined Error ";
    }
    // extra adds detail only for these four codes, and any other extra adds nothing. For example,
    // what IO with extra TIMED_OUT gives "[ Network Error  - Timed Out ]", and the double space
    // comes from the two fragments.
    switch (extra) {
      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        service.errorMessage += " - Unsupported ";
        break;
      case MediaPlayer.MEDIA_ERROR_MALFORMED:
        service.errorMessage += " - Malformed ";
        break;
      case MediaPlayer.MEDIA_ERROR_IO:
        service.errorMessage += " - I/O ";
        break;
      case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        service.errorMessage += " - Timed Out ";
        break;
    }
    service.errorMessage += "]";

    Log.d("StreamStarService", "(OnErrorListener) " + service.errorMessage);
    service.playTone();

    if (StreamStarService.errorListener != null)
      StreamStarService.errorListener.onError(what, extra);

    // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
    // player's OnCompletionListener.
    return false;
  }

  ServiceErrorListener(StreamStarService service) {
    this.service = service;
  }
}
