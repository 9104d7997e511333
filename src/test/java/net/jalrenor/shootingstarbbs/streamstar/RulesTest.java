/*
 * Plain unit tests, with no test server, of the naming and URL rules that the player relies on.
 * They cover how PlaylistEntry sorts names into kinds, how Playlist moves between playable entries
 * and finds a parent URL, and how UrlTool normalizes URLs, fixes typed URLs and reads link names
 * from HTML. Every expectation is an exact string or index.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Used only to build URLs; no server is started in this class.
   */
  static final String MUSIC = "http://127.0.0.1:8080/music/";

  /**
   * Builds a label from each kind check that holds; an empty string means none apply. "folder"
   * needs both isFolder and isDirectory.
   */
  private static String kinds(String name) {
    PlaylistEntry e = new PlaylistEntry(MUSIC + name, name);
    return (e.isSong() ? "song " : "") + (e.isMediaFile() ? "media " : "") + (e.isPlayable() ? "playable " : "")
        + (e.isPlaylistFile() ? "playlist " : "") + (e.isFolder() && e.isDirectory() ? "folder " : "")
        + (e.isSubdirectory() ? "subdirectory " : "") + (e.isParentDirectory() ? "parent" : "");
  }

  private static Playlist playlist(String base, String... names) {
    Playlist playlist = new Playlist();
    for (String name : names) {
      playlist.addEntry(base + name, name);
    }
    return playlist;
  }

  @Test
  public void entryKindsFollowTheNameIgnoringCase() {
    // Extensions match in any case; .mp3 and .flac are songs, .webm is media but not a song, and
    // .m3u is a playlist but not playable.
    assertEquals("song media playable ", kinds("One.MP3"));
    assertEquals("song media playable ", kinds("two.Flac"));
    assertEquals("media playable ", kinds("clip.WebM"));
    assertEquals("playlist ", kinds("Mix.M3U"));
    assertEquals("folder subdirectory ", kinds("sub/"));
    assertEquals("folder parent", kinds("Parent Directory/"));
    assertEquals("", kinds("cover.jpg"));
    // A bare "mp3" with no dot counts as nothing.
    assertEquals("", kinds("mp3"));
    assertTrue(PlaylistEntry.isSongUrl(MUSIC + "a.OGG") && PlaylistEntry.isMediaFileUrl(MUSIC + "v.3GP"));
    assertFalse(PlaylistEntry.isSongUrl(MUSIC + "v.mp4") || PlaylistEntry.isSupportedFile(MUSIC + "list.m3u"));
    // A file is skipped when its own name starts with "._"; a folder with that prefix, or "._" in
    // the middle of a name, does not count.
    assertTrue(PlaylistEntry.isSupportedFile(MUSIC + "a.m4a") && PlaylistEntry.isSkippedFile(MUSIC + "._a.mp3"));
    assertFalse(PlaylistEntry.isSkippedFile(MUSIC + "._old/a.mp3") || PlaylistEntry.isSkippedFile(MUSIC + "a._b.mp3"));
    // Every listed media extension still counts when written in upper case.
    for (String extension : PlaylistEntry.mediaExtensions) {
      assertTrue(extension, PlaylistEntry.isMediaFile("a." + extension.toUpperCase()));
    }
  }

  @Test
  public void movesSkipWhatCannotPlay() {
    // Indexes are 0 parent, 1 sub, 2 a.mp3, 3 cover.jpg, 4 b.ogg, 5 notes.txt; moves stop only on
    // 2 and 4.
    Playlist playlist = playlist(MUSIC, "Parent Directory/", "sub/", "a.mp3", "cover.jpg", "b.ogg", "notes.txt");
    playlist.moveToFirstPlayable();
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(playlist.advanceToNextPlayable());
    assertEquals(4, playlist.getCurrentIndex());
    // With nothing playable after index 4, advancing returns false and leaves the index at 4.
    assertFalse(playlist.advanceToNextPlayable());
    assertEquals(4, playlist.getCurrentIndex());
    assertTrue(playlist.rewindToPrevious());
    // At the first song, rewinding returns false and leaves the index at 2.
    assertFalse(playlist.rewindToPrevious());
    assertEquals(2, playlist.getCurrentIndex());
    Playlist folders = playlist(MUSIC, "sub/", "cover.jpg");
    folders.moveToFirstPlayable();
    // With no playable entry at all, moveToFirstPlayable sets the current index to 1.
    assertEquals(1, folders.getCurrentIndex());
  }

  @Test
  public void parentUrlIsTheListedFoldersParentAndNeverAboveServerRoot() {
    // The parent is computed from the listed folder, so a list at music/sub/ has music/ as its
    // parent.
    assertEquals(MUSIC, playlist(MUSIC + "sub/", "a.mp3", "Parent Directory/").getParentUrl());
    assertEquals("http://127.0.0.1:8080/", playlist(MUSIC, "Parent Directory/").getParentUrl());
    // At the server root there is no parent URL, and a list without a "Parent Directory/" entry
    // has none either.
    assertNull(playlist("http://127.0.0.1:8080/", "Parent Directory/").getParentUrl());
    assertNull(playlist(MUSIC, "a.mp3").getParentUrl());
    // M3uLoader's parent entry is base + "/" + "Parent Directory/": the M3U's own folder
    assertEquals(MUSIC, playlist(MUSIC + "/", "Parent Directory/", "a.mp3").getParentUrl());
  }

  @Test
  public void normalizeUrlEncodesPathOnceAndLeavesInvalidUrls() {
    // Spaces and non-breaking spaces both become %20.
    assertEquals("http://127.0.0.1/a%20b/c%20d.mp3", UrlTool.normalizeUrl("http://127.0.0.1/a b/c\u00a0d.mp3"));
    // An existing %20 is kept as it is rather than encoded again, and a trailing slash is added.
    assertEquals("http://127.0.0.1:8080/a%20b/", UrlTool.normalizeUrl("http://127.0.0.1:8080/a%20b"));
    // The é is written as its UTF-8 bytes in percent form.
    assertEquals("http://localhost:8080/%C3%A9.mp3", UrlTool.normalizeUrl("http://localhost:8080/\u00e9.mp3"));
    // A relative path and an https URL that needs no change come back unchanged.
    assertEquals("music/a.mp3", UrlTool.normalizeUrl("music/a.mp3"));
    assertEquals("https://127.0.0.1/a.mp3", UrlTool.normalizeUrl("https://127.0.0.1/a.mp3"));
  }

  @Test
  public void fixUrlAddsSchemeAndSlashOnlyToFolders() {
    assertEquals("", UrlTool.fixUrl(""));
    assertEquals("http://127.0.0.1/music/", UrlTool.fixUrl("127.0.0.1/music"));
    // A trailing CR LF is dropped, and a file URL gets no slash.
    assertEquals("http://127.0.0.1/music/a.mp3", UrlTool.fixUrl("http://127.0.0.1/music/a.mp3\r\n"));
    assertEquals("http://localhost:8080/music/", UrlTool.fixUrl("localhost:8080/music"));
    assertEquals("https://127.0.0.1:8443/music/", UrlTool.fixUrl("https://127.0.0.1:8443/music"));
  }

  @Test
  public void parseLinkNameGivesFoldersSlashAndFailsWithoutClosingTag() {
    // The link text gives the name, and a slash is appended unless the name is a recognized file;
    // cover.jpg therefore becomes "cover.jpg/".
    assertEquals("sub/", UrlTool.parseLinkName("<a href=\"sub/\">sub</a>"));
    assertEquals("sub/", UrlTool.parseLinkName("<a href=\"sub/\">sub/</a>"));
    assertEquals("cover.jpg/", UrlTool.parseLinkName("<a href=\"cover.jpg\">cover.jpg</a>"));
    // Tags are matched in any case, and inner tags such as <b>x</b> are dropped.
    assertEquals("One.MP3", UrlTool.parseLinkName("<li><A HREF=\"One.MP3\">One.MP3</A></li>"));
    assertEquals("mix.m3u", UrlTool.parseLinkName("<a href=\"mix.m3u\"><b>x</b>mix.m3u</a>"));
    // A link with no closing tag gives the literal "FAILED".
    assertEquals("FAILED", UrlTool.parseLinkName("<a href=\"sub/\">sub"));
  }
}
