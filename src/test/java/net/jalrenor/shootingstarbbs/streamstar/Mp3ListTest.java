/*
 * Tests MP3List.xml support. When a folder is played, StreamStar checks whether the server has a
 * list there, asks before downloading it, saves it in the app's files directory and stores the
 * folder URL under "pathToMP3List". Voice search reads that saved list through Mp3ListLoader and
 * then either plays a single matching track through its folder or offers several matches in
 * ResultListActivity. Mp3ListLoader keeps static match flags from one search to the next, so
 * resetStatics clears them after every test. Checking, downloading and searching run off the main
 * thread, so the play, say and search helpers wait on a log line, a closed dialog or listener
 * output.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Config(shadows = Mp3ListTest.ShadowXml.class)
public class Mp3ListTest extends HostTest {
  /**
   * Element order matters in this list: Waterloo's filename comes before its title, and Voyage's
   * path comes before its title and has no tracks. The flag tests rely on that order.
   */
  static final String XML = "<MP3List><artist><name>Queen</name><album><title>Jazz</title><path>q/</path>"
      + "<track><title>Mustapha</title><filename>q/mustapha.mp3</filename></track></album></artist>"
      + "<artist><name>Abba</name><album><title>Gold Hits</title><path>a/</path>"
      + "<track><title>SOS</title><filename>a/sos.mp3</filename></track>"
      + "<track><filename>a/waterloo.mp3</filename><title>Waterloo</title></track></album>"
      + "<album><path>a/v/</path><title>Voyage</title></album></artist></MP3List>";

  @After
  public void resetStatics() {
    // The three flags are static, so a value left by one search carries into the next.
    Mp3ListLoader.artistMatched = Mp3ListLoader.albumMatched = Mp3ListLoader.trackMatched = false;
  }

  @Test
  public void newListPromptsAndDownloadsOnYesButNotWhenUnchangedOrMissing() throws Exception {
    // The list is served only under /music/.
    files.put("/music/MP3List.xml", XML);
    StreamStar star = launch();
    // A folder with no list on the server gives no prompt.
    play(star, "none/");
    assertNull(ShadowDialog.getLatestDialog());
    play(star, "music/");
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("New MP3List.xml file found on server. Download now?", shadowOf(prompt).getMessage());
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // hasMp3List is static and turns true once the downloaded file is in place.
    waitFor(() -> StreamStar.hasMp3List);
    assertEquals(XML, Files.readString(list()));
    assertEquals(url + "music/", app.getSharedPreferences("StreamStarPrefsFile", 0).getString("pathToMP3List", null));
    // Playing the same folder again, with an unchanged list, brings up no new dialog.
    Dialog last = ShadowDialog.getLatestDialog();
    play(star, "music/");
    assertEquals(last, ShadowDialog.getLatestDialog());
  }

  @Test
  public void downloadCutOffMidwayLeavesNoPartialList() throws Exception {
    // A length of 0 sends a chunked body. The handler writes the first 40 characters and then
    // throws, so the connection drops in the middle of the file. Every path under /cut/ gets this
    // response, including the list check.
    server.createContext("/cut/", exchange -> {
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write(XML.substring(0, 40).getBytes(UTF_8));
      exchange.getResponseBody().flush();
      throw new IOException("Connection dropped");
    });
    StreamStar star = launch();
    play(star, "cut/");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(); // the dialog hands the click on through the main looper, which then shows the download's dialog
    Dialog loading = ShadowDialog.getLatestDialog();
    // The download's progress dialog closes when the download fails.
    waitFor(() -> !loading.isShowing());
    assertFalse(Files.exists(list()));
    assertFalse(StreamStar.hasMp3List);
  }

  @Test
  public void voiceSearchWithoutListTellsUserAndStartsNoRecognizer() throws Exception {
    StreamStar star = launch();
    // With no saved list, the voice button only shows a toast and starts no recognizer.
    star.findViewById(R.id.voice).performClick();
    assertTrue(ShadowToast.getTextOfLatestToast().contains("No MP3List.xml"));
    assertNull(shadowOf(star).getNextStartedActivity());
  }

  @Test
  public void voiceAnswersReportNoMatchPlayTrackAndPickFromArtist() throws Exception {
    // The saved list and the stored folder URL together make album paths and filenames resolve
    // against url + "music/".
    Files.writeString(list(), XML);
    app.getSharedPreferences("StreamStarPrefsFile", 0).edit().putString("pathToMP3List", url + "music/").commit();
    // Folder listings for the two album paths, and fake media for the two songs that will actually
    // play.
    files.put("/music/q/", "<a href=\"mustapha.mp3\">mustapha.mp3</a>");
    files.put("/music/a/", "<a href=\"waterloo.mp3\">waterloo.mp3</a>\n<a href=\"sos.mp3\">sos.mp3</a>");
    media(url + "music/q/mustapha.mp3", 5000);
    media(url + "music/a/sos.mp3", 5000);
    StreamStar star = launch();
    // A name matching nothing in the list gives a quoted "No match found" toast.
    say(star, "Zappa");
    assertEquals("No match found for \"Zappa\".", ShadowToast.getTextOfLatestToast());
    // A single track match plays by opening its folder.
    say(star, "mustapha");
    playsFromFolder(star, "q/mustapha.mp3");
    // An artist match lists each album path, then that album's tracks, in document order.
    say(star, "Abba");
    Intent pick = shadowOf(star).getNextStartedActivityForResult().intent;
    assertEquals(List.of("a/", "a/sos.mp3", "a/waterloo.mp3", "a/v/"), pick.getStringArrayListExtra("matches"));
    ResultListActivity results = Robolectric.buildActivity(ResultListActivity.class, pick).setup().get();
    // Row 1 of the results is a/sos.mp3.
    shadowOf(results.getListView()).performItemClick(1);
    shadowOf(star).receiveResult(pick, Activity.RESULT_OK, shadowOf(results).getResultIntent());
    playsFromFolder(star, "a/sos.mp3");
  }

  @Test
  public void listenersMatchArtistTrackAndAlbumPrefixAndCarryFlags() throws Exception {
    Files.writeString(list(), XML);
    // Artist and track names match the whole name, ignoring case, so "Abb" and "Mustaph" match
    // nothing; an album matches by title prefix, so "hits" does not match "Gold Hits".
    assertEquals(List.of("a/", "a/sos.mp3", "a/waterloo.mp3", "a/v/"), search("aBBA", "x", "x"));
    assertEquals(List.of("q/mustapha.mp3"), search("x", "x", "MUSTAPHA"));
    assertEquals(List.of(), search("Abb", "hits", "Mustaph"));
    // A path or filename before its title sees the previous title's flag
    assertEquals(List.of("a/", "a/v/"), search("x", "gold", "x"));
    // "sos" sets the track flag, and Waterloo's filename comes before its title, so it is included
    // as well.
    assertEquals(List.of("a/sos.mp3", "a/waterloo.mp3"), search("x", "x", "sos"));
    // A null term keeps the flag's last value
    Mp3ListLoader.artistMatched = true;
    // With the artist flag preset to true and a null artist, every artist counts as matched, so
    // every path and track is returned.
    assertEquals(List.of("q/", "q/mustapha.mp3", "a/", "a/sos.mp3", "a/waterloo.mp3", "a/v/"), search(null, "x", "x"));
    Mp3ListLoader.albumMatched = true;
    // A true album flag with a null album returns every album path and no tracks.
    assertEquals(List.of("q/", "a/", "a/v/"), search("x", null, "x"));
    Mp3ListLoader.trackMatched = true;
    // A true track flag with a null track returns every filename and no paths.
    assertEquals(List.of("q/mustapha.mp3", "a/sos.mp3", "a/waterloo.mp3"), search("x", "x", null));
  }

  // Robolectric lacks the device's native Expat: the JDK's SAX stands in
  @Implements(Xml.class)
  public static class ShadowXml {
    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
      XMLReader reader = SAXParserFactory.newDefaultNSInstance().newSAXParser().getXMLReader();
      reader.setContentHandler(handler);
      // The encoding enum name, such as UTF_8, becomes a charset name such as "UTF-8" once its
      // underscore is replaced.
      reader.parse(new InputSource(new InputStreamReader(in, encoding.name().replace('_', '-'))));
    }
  }

  /**
   * Where the downloaded or hand-written list is kept, inside the app's files directory.
   */
  private Path list() {
    return app.getFilesDir().toPath().resolve("MP3List.xml");
  }

  private void play(StreamStar star, String path) throws Exception {
    // The count of finished checks is taken before clicking, so the wait ends on this play's check
    // and not an earlier one.
    long done = checks();
    star.pathField.setText(url + path);
    star.playButton.performClick();
    waitFor(() -> checks() > done);
  }

  private static long checks() {
    // Each check of a folder logs a "Finished checking" line under the tag "MP3List".
    return ShadowLog.getLogsForTag("MP3List").stream().filter(log -> log.msg.contains("Finished checking")).count();
  }

  private void say(StreamStar star, String words) throws Exception {
    boolean playing = star.service.isPlaying();
    star.findViewById(R.id.voice).performClick();
    // While a song plays, the voice button first asks for confirmation; the test answers Yes and
    // lets the click run.
    if (playing) {
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
    }
    Intent listen = shadowOf(star).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
    // The recognizer is faked by returning the given words as its only result.
    shadowOf(star).receiveResult(listen, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words))));
    // The searching dialog closes when the search has finished.
    Dialog searching = ShadowDialog.getLatestDialog();
    waitFor(() -> !searching.isShowing());
  }

  private void playsFromFolder(StreamStar star, String track) throws Exception {
    Intent folder = shadowOf(star).getNextStartedActivityForResult().intent;
    DirectoryListActivity dir = Robolectric.buildActivity(DirectoryListActivity.class, folder).setup().get();
    // For a single track, the folder list picks the track and finishes by itself.
    waitFor(dir::isFinishing);
    shadowOf(star).receiveResult(folder, Activity.RESULT_OK, shadowOf(dir).getResultIntent());
    idle();
    // The played track's URL becomes the path field's text.
    assertEquals(url + "music/" + track, star.pathField.getText().toString());
    assertTrue(star.service.isPlaying());
  }

  private List<String> search(String artist, String album, String track) throws Exception {
    List<List<String>> found = new ArrayList<>();
    // The listener is static; each search's result list is collected, and the first one is
    // returned.
    Mp3ListLoader.setListener(found::add);
    new Mp3ListLoader(app).searchMp3List(artist, album, track);
    waitFor(() -> !found.isEmpty());
    return found.get(0);
  }
}
