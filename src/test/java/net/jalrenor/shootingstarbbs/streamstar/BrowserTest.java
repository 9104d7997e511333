/*
 * Exercises the folder browser end to end: each test types a URL into StreamStar, clicks Play, and
 * runs the DirectoryListActivity this starts against listings served by HostTest's HTTP server.
 * The helpers wait on the main looper for background fetches, tap rows, and feed the browser's
 * result back to StreamStar, where playback shows as the status "Playing". hold and the two
 * semaphores stop a request inside the server, so a test can cancel, rotate or wait while a fetch
 * is in flight.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowserTest extends HostTest {
  /**
   * Expected order: Parent Directory, folders, then files; cover.jpg is dropped and TWO.OGG kept
   * despite upper case.
   */
  static final List<String> MUSIC = asList("Parent Directory/", "sub/", "list.m3u", "one.mp3", "TWO.OGG");
  static final List<String> ROOT = asList("Parent Directory/", "gone/", "music/");
  final Semaphore gate = new Semaphore(0);
  final Semaphore arrived = new Semaphore(0);
  Intent started;
  StreamStar star;
  ActivityController<DirectoryListActivity> screen;

  @Before
  public void serveFolders() {
    files.put("/", "<h1>Index of /</h1>\n<a href=\"/\">Parent Directory</a>\n<a href=\"gone/\">gone/</a>\n<a href=\"music/\">music/</a>");
    // One link a line, sorted by name as servers do: files and folders mixed
    files.put("/music/", "<ul>\n<li><a href=\"/\">Parent Directory</a></li>\n<li><a href=\"cover.jpg\">cover.jpg</a></li>\n"
        + "<li><a href=\"list.m3u\">list.m3u</a></li>\n<li><a href=\"one.mp3\">one.mp3</a></li>\n"
        + "<li><a href=\"sub/\">sub/</a></li>\n<li><A HREF=\"TWO.OGG\">TWO.OGG</A></li>\n</ul>");
    files.put("/music/sub/", "<a href=\"/music/\">Parent Directory</a>\n<a href=\"deep.flac\">deep.flac</a>");
    // Of the four entries, the "._" copy and notes.txt are left out, and the backslash path yields
    // the name two.mp3.
    files.put("/music/list.m3u", "#EXTM3U\n#EXTINF:1,Hidden\n._one.mp3\n#EXTINF:1,Notes\nnotes.txt\n#EXTINF:9,One\none.mp3\n#EXTINF:9,Two\nsub\\two.mp3\n");
    // Registers the song under the normalized URL StreamStar passes to the player, with a 5000 ms
    // length.
    media(UrlTool.normalizeUrl(url + "music/one.mp3"), 5000);
  }

  @After
  public void openGate() {
    // Releases permits so any held request can finish and server shutdown is not left waiting.
    gate.release(9);
  }

  // Each file under the path is answered only when the test lets one request through the gate
  void hold(String path) {
    // A context for a longer path takes precedence over the root context for requests under it.
    server.createContext(path, exchange -> {
      String body = files.get(exchange.getRequestURI().getPath());
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        // arrived tells the test the request reached the server; the handler then blocks until
        // gate gives it a permit.
        arrived.release();
        gate.acquireUninterruptibly();
        exchange.sendResponseHeaders(200, body.getBytes(UTF_8).length);
        exchange.getResponseBody().write(body.getBytes(UTF_8));
      }
      exchange.close();
    });
  }

  DirectoryListActivity browse(String path) throws Exception {
    star = launch();
    star.pathField.setText(url + path);
    star.playButton.performClick();
    // The intent StreamStar sent is kept so returnTo can answer it.
    started = shadowOf(star).getNextStartedActivityForResult().intent;
    screen = Robolectric.buildActivity(DirectoryListActivity.class, started).setup();
    return screen.get();
  }

  static List<String> rows(DirectoryListActivity dir) throws Exception {
    // The adapter appears only after the background fetch completes.
    waitFor(() -> dir.getListAdapter() != null);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < dir.getListAdapter().getCount(); i++) {
      rows.add((String) dir.getListAdapter().getItem(i));
    }
    return rows;
  }

  // Taps the named row and waits for the listing it opens or for the screen to finish
  static List<String> tap(DirectoryListActivity dir, String name) throws Exception {
    ListAdapter before = dir.getListAdapter();
    shadowOf(dir.getListView()).performItemClick(rows(dir).indexOf(name));
    // A new adapter instance marks the new listing; choosing a file finishes the screen instead.
    waitFor(() -> dir.isFinishing() || dir.getListAdapter() != before);
    return rows(dir);
  }

  String returnTo(DirectoryListActivity dir) throws Exception {
    shadowOf(star).receiveResult(started, shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
    // Waits for the prepared source; the spinner's selection is the entry that plays.
    waitFor(() -> star.statusText.getText().toString().equals("Playing"));
    return (String) star.directorySpinner.getSelectedItem();
  }

  @Test
  public void browsingListsFoldersFirstAndGoesUpNoHigherThanServerRoot() throws Exception {
    DirectoryListActivity dir = browse("music/");
    assertEquals(MUSIC, rows(dir));
    assertEquals(asList("Parent Directory/", "deep.flac"), tap(dir, "sub/"));
    // Pausing and resuming must keep the listing, neither refetching nor clearing it.
    screen.pause().resume();
    waitFor(() -> dir.fetchTask == null);
    assertEquals(asList("Parent Directory/", "deep.flac"), rows(dir));
    assertEquals(MUSIC, tap(dir, "Parent Directory/"));
    assertEquals(ROOT, tap(dir, "Parent Directory/"));
    // At the server root, Parent Directory stays at the root.
    assertEquals(ROOT, tap(dir, "Parent Directory/"));
    assertEquals(url, ((TextView) dir.findViewById(R.id.path)).getText().toString());
    // A 404 becomes a single error row; tapping it starts no fetch and does not finish the screen.
    assertEquals(asList("FAILED (HTTPCode=404)"), tap(dir, "gone/"));
    shadowOf(dir.getListView()).performItemClick(0);
    assertNull(dir.fetchTask);
    assertFalse(dir.isFinishing());
  }

  @Test
  public void cancellingProgressDialogStopsFetch() throws Exception {
    hold("/music/");
    DirectoryListActivity dir = browse("music/");
    arrived.acquire();
    // Cancelled while the server holds the response; after release, the late reply must not fill
    // the list.
    ShadowDialog.getLatestDialog().cancel();
    idle();
    gate.release();
    assertEquals(asList(), rows(dir));
  }

  @Test
  public void noNetworkShowsNetworkErrorAlert() throws Exception {
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    browse("music/");
    assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }

  @Test
  public void choosingSongReturnsFolderPlaylistAndPlaysIt() throws Exception {
    DirectoryListActivity dir = browse("music/");
    tap(dir, "one.mp3");
    assertEquals("one.mp3", returnTo(dir));
    assertEquals(MUSIC, StreamStarService.getSettings().getEntryNameList());
    assertEquals(url + "music/one.mp3", star.pathField.getText().toString());
  }

  @Test
  public void rotationWhileSongFolderLoadsShowsListingOnNewScreenAndPlaysSong() throws Exception {
    hold("/music/");
    browse("music/one.mp3");
    arrived.acquire();
    DirectoryListActivity dir = screen.recreate().get();
    // Two permits, so the held request and a further one under the path can both complete.
    gate.release(2);
    waitFor(dir::isFinishing);
    assertEquals(MUSIC, rows(dir));
    assertEquals("one.mp3", returnTo(dir));
  }

  @Test
  public void songUrlOpensItsFolderAndPlaysSongWithoutTap() throws Exception {
    DirectoryListActivity dir = browse("music/one.mp3");
    assertEquals(url + "music/", started.getStringExtra("m_path"));
    assertEquals("one.mp3", started.getStringExtra("m_songNameSearch"));
    // With a song in the URL, the browser finishes by itself once the listing is in.
    waitFor(dir::isFinishing);
    assertEquals("one.mp3", returnTo(dir));
  }

  @Test
  public void m3uPlaysItsFirstPlayableEntryAndFailedDownloadToasts() throws Exception {
    DirectoryListActivity dir = browse("music/");
    tap(dir, "list.m3u");
    assertEquals("one.mp3", returnTo(dir));
    assertEquals(asList("Parent Directory/", "one.mp3", "two.mp3"), StreamStarService.getSettings().getEntryNameList());
    // This file is not in the map, so the server answers 404.
    star.pathField.setText(url + "music/gone.m3u");
    star.playButton.performClick();
    waitFor(() -> ShadowToast.showedToast("Error downloading M3U file"));
  }
}
