/*
 * Runs on a timer thread, checks whether SshManager is connected and posts a Message to the
 * activity's sshHandler. The message carries a ReturnVal flag and a Toast status text. The static
 * failure counter on StreamStar counts consecutive failed checks and is shared with the activity.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.TimerTask;

//Timer task testing the SSH connection
class SshConnectionTestTask extends TimerTask {
    final StreamStar activity;

    SshConnectionTestTask(StreamStar activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A new Message and Bundle are built on every run because a sent Message belongs to the
        // handler's queue.
        Message message = new Message();
        Bundle args = new Bundle();

        if (!SshManager.isConnected()) {

            // Connection lost
            StreamStar.sshFailCount++;
            // Failures one to four send Retrying. From the fifth on, the text carries the count,
            // e.g. Red (#7).
            if (StreamStar.sshFailCount < 5) {
                args.putBoolean("ReturnVal", false);
                args.putString("Toast", "Retrying");
                message.setData(args);
                Log.i("StreamStar", "(startSshConnectionTestTimer)"
                        + " SSH connection lost... (#" + StreamStar.sshFailCount + ")");
                activity.sshHandler.sendMessage(message);
            } else {
                Log.w("StreamStar", "(startSshConnectionTestTimer)"
                        + " SSH connection to " + SshManager.getHost()
                        + " has failed " + StreamStar.sshFailCount + " times.");

                args.putBoolean("ReturnVal", false);
                if (StreamStar.sshFailCount % 5 == 0 || StreamStar.sshFailCount > 5) {
                    args.putString("Toast", "Red (#" + StreamStar.sshFailCount + ")");
                } else {
                    args.putString("Toast", "Yellow (#" + StreamStar.sshFailCount + ")");
                }
                message.setData(args);
                activity.sshHandler.sendMessage(message);
            }
        } else {
            // Success clears the counter, so the next outage counts from one again.
            StreamStar.sshFailCount = 0;
            args.putBoolean("ReturnVal", true);
            args.putString("Toast", "Green");
            message.setData(args);
            activity.sshHandler.sendMessage(message);
        }
    }//end run()
}//end SshConnectionTestTask
