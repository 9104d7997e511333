/*
 * Robolectric tests drive the StreamStar activity through its views and check what the screen
 * shows while the service plays a folder's playlist. playFolder fills the service's shared
 * playlist (StreamStarService.getSettings()) directly, registers 60-second fake media for each
 * name, and has the activity load that playlist, so most tests begin with the first playable song
 * already playing. The tests read and change state through two routes: the activity's public view
 * fields and that same shared Playlist. Clicks and selections post work to the main looper, so
 * each step is followed by idle() or a timed looper advance before anything is asserted.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends HostTest {
  /**
   * Set by each test, either through launch() or through playFolder.
   */
  StreamStar star;

  // The main screen with a folder's playlist shown and its first song playing
  private void playFolder(String... names) throws Exception {
    star = launch();
    Playlist playlist = StreamStarService.getSettings();
    for (String name : names) {
      // The entry keeps the raw URL, but the fake media is keyed by the normalized one, because
      // the service is handed UrlTool.normalizeUrl of the current entry when it prepares to play.
      playlist.addEntry(url + "music/" + name, name);
      media(UrlTool.normalizeUrl(url + "music/" + name), 60000);
    }
    // Skips folder entries so the first song is current; with "Parent Directory/" first, the
    // current index becomes 1.
    playlist.moveToFirstPlayable();
    // The activity takes the new playlist from the shared settings and starts the current entry;
    // idle() then lets prepare and start finish.
    star.processNewPlaylist();
    idle();
  }

  private String spinnerText() {
    return star.directorySpinner.getSelectedItem().toString();
  }

  @Test
  public void folderUrlPlaysChosenSong() throws Exception {
    // The listing has a parent link and two songs, so the folder list shows three rows and row 2
    // is b.mp3.
    files.put("/music/", "<a href=\"/\">Parent Directory</a>\n<a href=\"a.mp3\">a.mp3</a>\n<a href=\"b.mp3\">b.mp3</a>");
    // Only b.mp3 gets fake media, since it is the only song this test plays.
    media(UrlTool.normalizeUrl(url + "music/b.mp3"), 60000);
    star = launch();
    star.pathField.setText(url + "music/");
    star.playButton.performClick();
    // A folder URL does not play; it opens DirectoryListActivity for a result.
    ShadowActivity.IntentForResult started = shadowOf(star).getNextStartedActivityForResult();
    DirectoryListActivity folder = Robolectric.buildActivity(DirectoryListActivity.class, started.intent).setup().get();
    // The listing loads off the main thread, so the adapter appears later.
    waitFor(() -> folder.getListAdapter() != null);
    shadowOf(folder.getListView()).performItemClick(2);
    // The picked row's result is handed back to the main screen by hand, with the folder
    // activity's own result code and intent.
    shadowOf(star).receiveResult(started.intent, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
    // Three seconds of looper time give the "0:03" elapsed position checked below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("Playing", star.statusText.getText().toString());
    assertEquals(3, star.directorySpinner.getCount());
    assertEquals("b.mp3", spinnerText());
    // The play button stays unclickable while a song plays.
    assertFalse(star.playButton.isClickable());
    TextView position = star.findViewById(R.id.position_text);
    // The position reads elapsed time over the 60000 ms fake duration, which is 1:00.
    waitFor(() -> position.getText().toString().equals("0:03 / 1:00"));
  }

  @Test
  public void pauseStopRewindAndSkip() throws Exception {
    // Entries are indexed 0 to 4; the first playable entry is a.mp3 at index 1, and set.m3u is not
    // playable.
    playFolder("Parent Directory/", "a.mp3", "b.mp3", "c.mp3", "set.m3u");
    star.pauseButton.performClick();
    assertTrue(star.service.isPaused());
    // While paused, the pause button shows its red icon; the second click restores the plain one.
    assertEquals(R.drawable.ic_pause_red, shadowOf(star.pauseButton.getDrawable()).getCreatedFromResId());
    star.pauseButton.performClick();
    assertTrue(star.service.isPlaying());
    assertEquals(R.drawable.ic_pause, shadowOf(star.pauseButton.getDrawable()).getCreatedFromResId());

    // After five seconds in, Rewind returns to the start of the same song, not to the previous
    // song.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    star.findViewById(R.id.rewind).performClick();
    idle();
    assertTrue(star.service.getCurrentPosition() < 1000);

    // Next moves from a.mp3 to b.mp3, and both the spinner and the path field follow the new
    // entry.
    star.findViewById(R.id.skip_forward).performClick();
    idle();
    assertEquals("b.mp3", spinnerText());
    assertEquals(url + "music/b.mp3", star.pathField.getText().toString());
    assertTrue(star.service.isPlaying());
    // At the last song, with only a playlist file after it, Next leaves it current
    star.findViewById(R.id.skip_forward).performClick();
    idle();
    star.findViewById(R.id.skip_forward).performClick();
    idle();
    assertEquals("c.mp3", StreamStarService.getSettings().getCurrentEntryName());
    // Previous steps back over one playable entry, from c.mp3 to b.mp3.
    star.findViewById(R.id.skip_backward).performClick();
    idle();
    assertEquals("b.mp3", spinnerText());
    assertTrue(star.service.isPlaying());
    // The first Previous reaches a.mp3; the second has no earlier song, because "Parent
    // Directory/" is not playable, so a.mp3 stays current and keeps playing.
    star.findViewById(R.id.skip_backward).performClick();
    star.findViewById(R.id.skip_backward).performClick();
    idle();
    assertEquals("a.mp3", spinnerText());
    assertTrue(star.service.isPlaying());

    star.stopButton.performClick();
    // Stop resets the status text and makes the play button clickable again.
    assertEquals("Stopped/Reset", star.statusText.getText().toString());
    assertTrue(star.playButton.isClickable());
    assertFalse(star.service.isPlaying());
    // Stopped, the spinner plays what is picked
    star.directorySpinner.setSelection(3);
    idle();
    assertEquals("c.mp3", StreamStarService.getSettings().getCurrentEntryName());
    assertTrue(star.service.isPlaying());
  }

  @Test
  public void serviceEventsShowOnScreen() throws Exception {
    // A one-slot array lets the lambda store a value; it keeps only the first player created,
    // which is the stream player.
    ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = player[0] == null ? shadow : player[0]);
    playFolder("a.mp3", "b.mp3");
    // The create listener is static, so it is cleared before later players are made.
    ShadowMediaPlayer.setCreateListener(null);
    // Sixty-one seconds run past the end of a.mp3's 60 seconds, so completion moves on to b.mp3.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals("b.mp3", spinnerText());
    assertEquals(url + "music/b.mp3", star.pathField.getText().toString());
    // The percentage from a buffering update is written straight into the status text.
    new ServiceBufferingListener(star.service).onBufferingUpdate(null, 40);
    assertEquals("Buffering 40%", star.statusText.getText().toString());
    // An info event shows as "Info", the code and the extra; 701 is the value of
    // MEDIA_INFO_BUFFERING_START.
    player[0].invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
    assertEquals("Info 701 (0)", star.statusText.getText().toString());
    // A ringing call reaches the service through telephony and pauses playback.
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
    assertTrue(star.service.isPaused());
    // Both the error kind and the extra appear in the bracketed status message.
    player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_IO);
    assertEquals("[ Network Error  - I/O ]", star.statusText.getText().toString());
  }

  @Test
  public void spinnerAndUpLoadFolders() throws Exception {
    // Spinner rows are 0 "Parent Directory/", 1 "sub/" and 2 "a.mp3".
    playFolder("Parent Directory/", "sub/", "a.mp3");
    // Playback is stopped first, so that picking a spinner row acts on that row.
    star.stopButton.performClick();
    star.directorySpinner.setSelection(1);
    idle();
    // Picking a subfolder opens the folder list with m_path set to that subfolder's URL.
    assertEquals(url + "music/sub/", shadowOf(star).getNextStartedActivityForResult().intent.getStringExtra("m_path"));
    star.directorySpinner.setSelection(0);
    idle();
    // The parent row opens music/'s parent, which is the server root url.
    assertEquals(url, shadowOf(star).getNextStartedActivityForResult().intent.getStringExtra("m_path"));
    // The Up button goes to the same parent URL as the parent row.
    star.findViewById(R.id.up).performClick();
    assertEquals(url, shadowOf(star).getNextStartedActivityForResult().intent.getStringExtra("m_path"));

    // An empty playlist has no parent entry, so Up shows a toast instead of opening a list.
    StreamStarService.setSettings(new Playlist());
    star.processNewPlaylist();
    star.findViewById(R.id.up).performClick();
    assertEquals("No parent directory!", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void tagsArtworkAndInfoToggle() throws Exception {
    playFolder("a.mp3");
    // Title becomes the title text; Bitrate and Duration are joined by a space into the file info;
    // Artist is listed in the song info as "Artist: Band" followed by a newline.
    HashMap<String, Object> tags = new HashMap<>();
    tags.put("Title", "Song A");
    tags.put("Artist", "Band");
    tags.put("Bitrate", "128Kbps");
    tags.put("Duration", "1 min, 0 sec");
    tags.put("Raw Picture", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    star.service.sendMetaData(tags);
    assertEquals("Song A", ((TextView) star.findViewById(R.id.title_text)).getText().toString());
    assertEquals("128Kbps 1 min, 0 sec", StreamStarService.getSettings().getFileInfo());
    assertEquals("Artist: Band\n", star.songInfoText.getText().toString());
    // Sent again without Title and picture, the title falls back to the entry name and the artwork
    // bitmap becomes null.
    tags.remove("Title");
    tags.remove("Raw Picture");
    star.service.sendMetaData(tags);
    assertEquals("a.mp3", StreamStarService.getSettings().getTitle());
    assertNull(((BitmapDrawable) star.artworkView.getDrawable()).getBitmap());

    View info = star.findViewById(R.id.song_info);
    // Each tap on the song info cycles the artwork alpha through 100, 0 and 255, with the info
    // text visible, visible and then hidden.
    int[] alphas = {100, 0, 255};
    int[] visibility = {View.VISIBLE, View.VISIBLE, View.INVISIBLE};
    for (int i = 0; i < 3; i++) {
      info.performClick();
      assertEquals(alphas[i], star.artworkView.getImageAlpha());
      assertEquals(visibility[i], star.songInfoText.getVisibility());
    }
    // A tap on the artwork shows the info text again after the cycle has hidden it.
    star.artworkView.performClick();
    assertEquals(View.VISIBLE, star.songInfoText.getVisibility());
  }

  @Test
  public void shuffleKeepsFoldersFirst() throws Exception {
    // Entries 0 and 1 are folders, followed by six songs to be shuffled.
    playFolder("Parent Directory/", "sub/", "1.mp3", "2.mp3", "3.mp3", "4.mp3", "5.mp3", "6.mp3");
    String before = StreamStarService.getSettings().getEntryNameList().toString();
    // Menu item 2 shuffles the list; a shuffle can leave the order unchanged, so it is tried up to
    // five times until the order differs.
    for (int i = 0; i < 5 && StreamStarService.getSettings().getEntryNameList().toString().equals(before); i++) {
      star.onOptionsItemSelected(new RoboMenuItem(2));
    }
    // After shuffling, both folder entries keep their places at the top of the spinner.
    assertEquals("Parent Directory/", star.directorySpinner.getItemAtPosition(0));
    assertEquals("sub/", star.directorySpinner.getItemAtPosition(1));
    assertFalse(StreamStarService.getSettings().getEntryNameList().toString().equals(before));
  }

  @Test
  public void invalidUrlEndAndHttpCheck() throws Exception {
    star = launch();
    // An empty path is refused with a toast and nothing plays.
    star.pathField.setText("");
    star.playButton.performClick();
    assertEquals("Invalid HTTP URL", ShadowToast.getTextOfLatestToast());

    // While the server answers, the HTTP check toasts "HTTP: Green"; once the server is stopped,
    // the same check toasts "HTTP: Retrying".
    star.startHttpCheckTimer(url);
    waitFor(() -> "HTTP: Green".equals(ShadowToast.getTextOfLatestToast()));
    server.stop(0);
    star.startHttpCheckTimer(url);
    waitFor(() -> "HTTP: Retrying".equals(ShadowToast.getTextOfLatestToast()));

    // End finishes the activity and stops StreamStarService.
    star.findViewById(R.id.end).performClick();
    assertTrue(star.isFinishing());
    assertTrue(shadowOf(star).getNextStartedService() != null);
    assertEquals(StreamStarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
