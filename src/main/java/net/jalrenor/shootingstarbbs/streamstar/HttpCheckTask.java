/*
 * Timer task that probes a URL's host and posts the outcome to the activity's httpHandler as a
 * message with a ReturnVal flag and a Toast label. The failure counter is a static field on
 * StreamStar, so all instances share it, and it returns to zero on the first success.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.TimerTask;

class HttpCheckTask extends TimerTask {
  final StreamStar star;
  final String url;

  @Override
  public void run() {
    Message msg = new Message();
    Bundle bundle = new Bundle();

    if (!UrlTool.testHttpConnection(url)) {
      StreamStar.httpFailCount++;

      // Fewer than five consecutive failures report "Retrying". From the fifth failure on, the
      // label carries a colour and the count.
      if (StreamStar.httpFailCount < 5) {
        bundle.putBoolean("ReturnVal", false);
        bundle.putString("Toast", "Retrying");
        msg.setData(bundle);

        Log.i("StreamStar", "(startHttpCheckTimer) HTTP connection lost... (#" + StreamStar.httpFailCount + ")");

        star.httpHandler.sendMessage(msg);
      } else {
        Log.w("StreamStar", "(startHttpCheckTimer) HTTP connection to " + url + " has failed " + StreamStar.httpFailCount + " times.");

        bundle.putBoolean("ReturnVal", false);

        if (StreamStar.httpFailCount % 5 == 0 || StreamStar.httpFailCount > 5)
          bundle.putString("Toast", "Red (#" + StreamStar.httpFailCount + ")");
        else
          bundle.putString("Toast", "Yellow (#" + StreamStar.httpFailCount + ")");

        msg.setData(bundle);
        star.httpHandler.sendMessage(msg);
      }
    } else {
      // Any success clears the streak, so the next failure counts from one again.
      StreamStar.httpFailCount = 0;
      bundle.putBoolean("ReturnVal", true);
      bundle.putString("Toast", "Green");

      msg.setData(bundle);
      star.httpHandler.sendMessage(msg);
    }
  }

  HttpCheckTask(StreamStar star, String url) {
    this.star = star;
    this.url = url;
  }
}
