/*
 * Dialog button handler that simulates a press of the stop button and then starts voice
 * recognition.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.content.DialogInterface;

class ResetClickListener implements DialogInterface.OnClickListener {
  final StreamStar star;

  public void onClick(DialogInterface dialog, int which) {
    star.stopButton.performClick();
    star.startVoiceRecognition();
  }

  ResetClickListener(StreamStar star) {
    this.star = star;
  }
}
