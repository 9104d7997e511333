/*
 * Drives the main screen: a path typed in the field goes to DirectoryListActivity, or to M3uLoader
 * for an .m3u name, and the chosen folder comes back as the service's playlist, which this
 * activity takes, shows in the spinner and plays. Playback runs in StreamStarService, started and
 * bound in onCreate; updatePlaybackUi registers this activity for the service's callbacks, which
 * update the status line, spinner and path field. Three Timers run UiUpdateTask, HttpCheckTask and
 * SshConnectionTestTask, and the two check Handlers show their results as Toasts on the main
 * thread. The spinner's selection listener is detached whenever the spinner is refilled or
 * playback starts.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main screen: the URL field, the folder spinner and the player controls. Playback runs in
 * StreamStarService, which this screen starts, binds and listens to.
 */
public class StreamStar extends Activity implements StreamStarService.CompletionListener, StreamStarService.ReadyListener,
    StreamStarService.ErrorListener, StreamStarService.BufferingListener, StreamStarService.InfoListener,
    StreamStarService.CallStateListener {
  /**
   * Request codes that onActivityResult uses to tell the directory browser's result from the
   * speech recognizer's.
   */
  private static final int DIRECTORY_REQUEST = 1;
  private static final int VOICE_REQUEST = 2;
  /**
   * Package-visible so callers of handleMultiServerSearchResults can pass it; a result with this
   * code is joined to Mp3ListLoader.serverUrl and played.
   */
  static final int RESULT_LIST_REQUEST = 668;
  /**
   * Gates startVoiceRecognition; set in onCreate from whether the MP3 list has been downloaded.
   */
  static boolean hasMp3List = false;
  /**
   * The last recognized phrase, static so it stays set beyond this activity instance.
   */
  static String voiceQuery = "";
  static int httpFailCount = 0;
  static int sshFailCount = 0;

  EditText pathField;
  Spinner directorySpinner;
  TextView statusText;
  TextView songInfoText;
  ImageView artworkView;
  int artworkAlpha = 255;
  Button playButton;
  Button stopButton;
  ImageButton pauseButton;
  private TextView titleText;
  private TextView fileInfoText;
  private TextView positionText;

  /**
   * Replaced by the service's playlist in processNewPlaylist; the Shuffle menu item and
   * onCompletion read it.
   */
  Playlist playlist = new Playlist();
  StreamStarService service;
  String searchSongName = "";
  int playlistIndex = -1;
  final ControlRunnable progressUpdater = new ControlRunnable(this);
  /**
   * Each message carries its text under the key "Toast"; running on the main looper lets the Toast
   * be shown for checks done on timer threads.
   */
  final Handler httpHandler = new Handler(Looper.getMainLooper(), message -> showCheckResult("HTTP: ", message));
  final Handler sshHandler = new Handler(Looper.getMainLooper(), message -> showCheckResult("SSH: ", message));
  private final StreamServiceConnection connection = new StreamServiceConnection(this);
  /**
   * Each timer is replaced through restartTimer, which cancels the one before, so at most one of
   * each kind runs.
   */
  private Timer positionTimer;
  private Timer httpCheckTimer;
  private Timer sshTestTimer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stream_star);
    pathField = (EditText) findViewById(R.id.path_field);
    directorySpinner = (Spinner) findViewById(R.id.directory_spinner);
    statusText = (TextView) findViewById(R.id.status_text);
    songInfoText = (TextView) findViewById(R.id.song_info_text);
    artworkView = (ImageView) findViewById(R.id.artwork);
    playButton = (Button) findViewById(R.id.play);
    stopButton = (Button) findViewById(R.id.stop);
    pauseButton = (ImageButton) findViewById(R.id.pause);
    titleText = (TextView) findViewById(R.id.title_text);
    fileInfoText = (TextView) findViewById(R.id.file_info_text);
    positionText = (TextView) findViewById(R.id.position_text);

    playButton.setOnClickListener(new PlayButtonListener(this));
    pauseButton.setOnClickListener(new PauseButtonListener(this));
    stopButton.setOnClickListener(new StopButtonListener(this));
    findViewById(R.id.rewind).setOnClickListener(new RewindButtonListener(this));
    findViewById(R.id.skip_backward).setOnClickListener(new SkipBackwardButtonListener(this));
    findViewById(R.id.skip_forward).setOnClickListener(new SkipForwardButtonListener(this));
    findViewById(R.id.up).setOnClickListener(new ParentDirButtonListener(this));
    findViewById(R.id.song_info).setOnClickListener(new SongInfoButtonListener(this));
    artworkView.setOnClickListener(new ArtworkClickListener(this));
    findViewById(R.id.voice).setOnClickListener(new VoiceButtonListener(this));
    findViewById(R.id.end).setOnClickListener(new EndButtonListener(this));
    // The spinner is still empty here; fillDirSpinner and playMedia detach this listener again.
    enableDirSpinnerListener();

    // A private preferences file, separate from the default preferences used by SettingsFragment
    // and isSshEnabled; saveLastUrl writes the key read here.
    SharedPreferences settings = getSharedPreferences("StreamStarPrefsFile", MODE_PRIVATE);
    pathField.setText(settings.getString("m_lastUrl", ""));
    // Null when no list location has been stored.
    Mp3ListLoader.serverUrl = settings.getString("pathToMP3List", null);
    hasMp3List = Mp3ListLoader.isMp3ListDownloaded();
    Mp3ListLoader.setListener(new SearchResultListener(this));
    M3uLoader.setListener(new CompletionCallbackListener(this));

    // startService keeps the service running after unbindService, so playback can outlive this
    // screen; quitApp is the path that stops it.
    Intent intent = new Intent(this, StreamStarService.class);
    startService(intent);
    bindService(intent, connection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Timers run on their own threads and would keep ticking after the screen is gone.
    stopTimers();
    // quitApp unbinds and clears service before finish, so this check keeps the connection from
    // being unbound twice.
    if (service != null) {
      unbindService(connection);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
    menu.add(Menu.NONE, 2, Menu.NONE, "Shuffle");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Any item other than Settings is taken as Shuffle; the spinner is refilled so its order and
    // selection match the shuffled playlist.
    if (item.getItemId() == 1) {
      startActivity(new Intent(this, SettingsActivity.class));
    } else {
      playlist.shuffle();
      fillDirSpinner();
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled screens and failed recognitions leave the player as it was.
    if (resultCode != RESULT_OK) {
      return;
    }
    if (requestCode == DIRECTORY_REQUEST) {
      // The browser leaves its choice as the current entry of the service's playlist; an .m3u
      // choice is loaded as a new playlist, anything else plays from the folder list.
      PlaylistEntry entry = StreamStarService.getSettings().getCurrentEntry();
      if (entry.isPlaylistFile()) {
        pathField.setText(entry.getUrl());
        playFromPathField();
      } else {
        processNewPlaylist();
      }
    } else if (requestCode == VOICE_REQUEST) {
      // Only the first recognition result is searched.
      voiceQuery = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
      new Mp3ListLoader(this).searchMp3List(voiceQuery, voiceQuery.toLowerCase(Locale.US), voiceQuery);
    } else if (requestCode == RESULT_LIST_REQUEST) {
      // The result is a path relative to the list's server, e.g. a serverUrl ending in "/" plus
      // "a/b.mp3"; performClick runs the Play button's listener on the joined URL.
      pathField.setText(Mp3ListLoader.serverUrl + data.getStringExtra("result"));
      playButton.performClick();
    }
  }

  // Opens the path field's folder in DirectoryListActivity, or loads it with M3uLoader if it is a
  // playlist file
  void playFromPathField() {
    String url = pathField.getText().toString();
    if (PlaylistEntry.isPlaylistFile(url)) {
      // Splits at the last slash: "a/music/list.m3u" gives base "a/music/" and file "list.m3u";
      // text without a slash gives an empty base and the whole text as name.
      int nameStart = url.lastIndexOf("/") + 1;
      new M3uLoader(this, url.substring(0, nameStart), url.substring(nameStart));
    } else {
      Intent intent = new Intent(this, DirectoryListActivity.class);
      intent.putExtra("m_path", url);
      // The song name is sent once and cleared, so a later browse does not search for it again.
      intent.putExtra("m_songNameSearch", searchSongName);
      searchSongName = "";
      startActivityForResult(intent, DIRECTORY_REQUEST);
    }
  }

  void processNewPlaylist() {
    // Takes the service's playlist, so spinner and path field show what the service will play.
    playlist = StreamStarService.getSettings();
    fillDirSpinner();
    pathField.setText(playlist.getCurrentDecodedUrl());
    playMedia();
  }

  // Shows the entry names without firing DirSpinnerSelectListener, which stays off until Stop
  private void fillDirSpinner() {
    directorySpinner.setOnItemSelectedListener(null);
    directorySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, playlist.getEntryNameList()));
    // false skips the selection animation; the current index must lie within the entry list just
    // set.
    directorySpinner.setSelection(playlist.getCurrentIndex(), false);
  }

  void enableDirSpinnerListener() {
    directorySpinner.setOnItemSelectedListener(new DirSpinnerSelectListener(this));
  }

  // Plays the current entry. service.startPlayback would move to the next one first.
  void playMedia() {
    // Detaching the listener keeps onCompletion's setSelection from opening a folder, and the play
    // button is disabled while the source loads.
    directorySpinner.setOnItemSelectedListener(null);
    playButton.setClickable(false);
    statusText.setText("Loading " + playlist.getCurrentEntryName());
    // MediaPlayer accepts setDataSource only in its idle state, hence the reset first.
    service.resetPlayer();
    try {
      // The entry URL is normalized before it reaches the player; the tests register media under
      // the same normalized form.
      service.setDataSource(UrlTool.normalizeUrl(playlist.getCurrentEntryUrl()));
      service.prepareMediaPlayer();
    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
      Log.e("StreamStar", "ERROR: " + e.getMessage(), e);
      statusText.setText("ERROR (" + e.getClass().getSimpleName() + ")");
    }
  }

  void togglePause() {
    // The target state is the inverse of what the service reports.
    togglePause(!service.isPaused());
  }

  void togglePause(boolean pause) {
    if (pause) {
      service.pausePlayer();
    } else {
      service.startPlayer();
    }
    // The icon follows the service's state after the call, not the requested one.
    pauseButton.setImageResource(service.isPaused() ? R.drawable.ic_pause_red : R.drawable.ic_pause);
  }

  void changePathsBecauseUserClickedOnSpinner(String url) {
    pathField.setText(url);
    playFromPathField();
  }

  void updatePlaybackUi() {
    // Registers this activity, plus a MetadataListener, for every service callback.
    service.setMetadataListener(new MetadataListener(this));
    service.setCompletionListener(this);
    service.setReadyListener(this);
    service.setErrorListener(this);
    service.setBufferingListener(this);
    service.setInfoListener(this);
    service.setCallStateListener(this);
    // An error message takes precedence over the play state.
    if (service.hasError()) {
      statusText.setText(service.getErrorMessage());
    } else {
      statusText.setText(service.isPlaying() ? "Playing" : service.isPaused() ? "Paused" : "Stopped");
    }
  }

  // A tick posted before the service disconnected finds no service
  void updatePlaybackPosition() {
    if (service != null) {
      positionText.setText(formatTime(service.getCurrentPosition(), "%d:%02d") + " / " + formatTime(service.getDuration(), "%d:%02d"));
    }
  }

  static String formatTime(long ms, String format) {
    // Minutes are not capped at an hour: 125000 ms gives 2 and 5, "2:05"; 3700000 ms gives
    // "61:40".
    return String.format(Locale.US, format, ms / 60000, ms / 1000 % 60);
  }

  void setTitleText(String title) {
    titleText.setText(title);
    // Title, file info and the path they belong to are stored in the service's playlist as well as
    // shown.
    StreamStarService.getSettings().setTitle(title);
    StreamStarService.getSettings().setPath(pathField.getText().toString());
  }

  void setFileInfoText(String fileInfo) {
    fileInfoText.setText(fileInfo);
    StreamStarService.getSettings().setFileInfo(fileInfo);
    StreamStarService.getSettings().setPath(pathField.getText().toString());
  }

  void processMetaData(HashMap<String, Object> metaData) {
    // Missing tags fall back: the title to the entry name, bitrate or duration to empty, so a map
    // with only Duration "3:00" gives "3:00" after trim.
    setTitleText(metaData.containsKey("Title") ? metaData.get("Title").toString() : playlist.getCurrentEntryName());
    setFileInfoText((metaData.getOrDefault("Bitrate", "") + " " + metaData.getOrDefault("Duration", "")).trim());
    StringBuilder songInfo = new StringBuilder();
    // Fixed order; absent keys add no line.
    for (String key : new String[] {"Artist", "Album", "Track Number", "Year", "Date", "Genre", "Author", "Composer", "Writer"}) {
      if (metaData.containsKey(key)) {
        songInfo.append(key).append(": ").append(metaData.get(key)).append("\n");
      }
    }
    songInfoText.setText(songInfo);
    // Null, or bytes BitmapFactory cannot decode, clear the artwork left from the previous song.
    byte[] picture = (byte[]) metaData.get("Raw Picture");
    artworkView.setImageBitmap(picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length));
  }

  void startPositionTimer() {
    positionTimer = restartTimer(positionTimer, new UiUpdateTask(this), 1000);
  }

  void stopPositionTimer() {
    cancelTimer(positionTimer);
  }

  void startHttpCheckTimer(String url) {
    httpCheckTimer = restartTimer(httpCheckTimer, new HttpCheckTask(this, url), 30000);
  }

  void startSshTestTimer() {
    sshTestTimer = restartTimer(sshTestTimer, new SshConnectionTestTask(this), 30000);
  }

  // Cancels the timer given, if any, and runs the task on a new one at once and then every period
  private static Timer restartTimer(Timer timer, TimerTask task, long period) {
    // The old timer is cancelled, not reused, since a cancelled Timer accepts no new tasks.
    cancelTimer(timer);
    timer = new Timer();
    // Delay 0 runs the first tick at once; the task runs on the Timer's thread, not the main
    // thread.
    timer.schedule(task, 0, period);
    return timer;
  }

  private void stopTimers() {
    stopPositionTimer();
    cancelTimer(httpCheckTimer);
    cancelTimer(sshTestTimer);
  }

  private static void cancelTimer(Timer timer) {
    if (timer != null) {
      timer.cancel();
    }
  }

  /**
   * Returning true tells the Handler the message was handled.
   */
  private boolean showCheckResult(String prefix, Message message) {
    Toast.makeText(this, prefix + message.getData().getString("Toast"), Toast.LENGTH_SHORT).show();
    return true;
  }

  boolean isSshEnabled() {
    // Read from the default preferences, where the settings screen stores its values; off unless
    // set.
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_ssh", false);
  }

  void saveLastUrl(String url) {
    getSharedPreferences("StreamStarPrefsFile", MODE_PRIVATE).edit().putString("m_lastUrl", url).apply();
  }

  void startVoiceRecognition() {
    // Voice search needs the downloaded MP3 list to match against.
    if (!hasMp3List) {
      Toast.makeText(this, "No MP3List.xml downloaded yet: play a server URL that has one", Toast.LENGTH_LONG).show();
    } else {
      startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), VOICE_REQUEST);
    }
  }

  void handleMultiServerSearchResults(ArrayList<String> matches, int requestCode) {
    // The chosen result arrives in onActivityResult under the code passed here.
    startActivityForResult(new Intent(this, ResultListActivity.class).putExtra("matches", matches), requestCode);
  }

  void quitApp() {
    // Timers stop, the service is unbound and forgotten so onDestroy skips unbinding, then it is
    // stopped and the screen closes.
    stopTimers();
    unbindService(connection);
    service = null;
    stopService(new Intent(this, StreamStarService.class));
    finish();
  }

  // === SERVICE CALLBACKS ===================================================

  public void onCompletion() {
    // Follows the playlist's current index after a track ends; with playMedia's listener
    // detachment in effect, this selection does not navigate.
    directorySpinner.setSelection(playlist.getCurrentIndex());
    pathField.setText(playlist.getCurrentDecodedUrl());
  }

  public void onReady() {
    statusText.setText("Playing");
    // Position updates start only once the source is prepared.
    startPositionTimer();
  }

  public void onError(int what, int extra) {
    statusText.setText(service.getErrorMessage());
  }

  public void onBufferingUpdate(int percent) {
    statusText.setText("Buffering " + percent + "%");
  }

  public void onInfo(int what, int extra) {
    statusText.setText("Info " + what + " (" + extra + ")");
  }

  public void onCallStateChanged(int state, String phoneNumber) {
    // Ringing and off-hook both pause; going idle again does not resume.
    if (state != TelephonyManager.CALL_STATE_IDLE) {
      togglePause(true);
    }
  }
}
