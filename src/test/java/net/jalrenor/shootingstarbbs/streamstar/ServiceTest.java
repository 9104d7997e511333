/*
 * Tests StreamStarService on its own, without the main screen. Each test puts a Playlist into the
 * static settings, starts the service, and drives its MediaPlayer, audio focus, headphone,
 * telephony and MediaSession handling, then checks the states of the ShadowMediaPlayer objects.
 * clearListeners runs before and after every test. It clears the service's static listeners and
 * the Session shadow's recorded state and metadata, and installs a create listener that collects
 * every player. The first player created is the stream player and is put in ASSERT mode; later
 * players play the tone. prepare follows the main screen's order: reset, set the data source, then
 * prepare.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.IDLE;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARING;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = ServiceTest.Session.class)
public class ServiceTest extends HostTest {
  // Records what the service hands its MediaSession, which Robolectric does not keep
  @Implements(MediaSession.class)
  public static class Session {
    /**
     * These fields are static so tests can read what the service set; state and metadata are
     * cleared for each test.
     */
    static MediaSession.Callback callback;
    static PlaybackState state;
    static MediaMetadata metadata;

    @Implementation
    protected void setCallback(MediaSession.Callback c) {
      callback = c;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState s) {
      state = s;
    }

    @Implementation
    protected void setMetadata(MediaMetadata m) {
      metadata = m;
    }
  }

  // The stream player, where a call in a state MediaPlayer refuses throws, then one per tone
  final List<ShadowMediaPlayer> players = new ArrayList<>();

  @Before
  @After
  public void clearListeners() {
    StreamStarService.completionListener = null;
    StreamStarService.readyListener = null;
    StreamStarService.errorListener = null;
    StreamStarService.callStateListener = null;
    Session.state = null;
    Session.metadata = null;
    ShadowMediaPlayer.setCreateListener((player, shadow) -> {
      if (players.isEmpty()) {
        shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
      }
      players.add(shadow);
    });
    // Skipped when no service has been started.
    if (serviceController != null) {
      serviceController.get().setMetadataListener(null);
      serviceController.get().resetPlayer();
    }
  }

  StreamStarService service(String... names) {
    Playlist list = new Playlist();
    for (String name : names) {
      list.addEntry(url + name, name);
      // Each entry gets 1000 ms of fake media under its normalized URL, so a single songEnds call
      // finishes one song.
      media(UrlTool.normalizeUrl(url + name), 1000);
    }
    StreamStarService.setSettings(list);
    StreamStarService service = startService();
    // No metadata listener is set by default; the tag test sets its own.
    service.setMetadataListener(null);
    return service;
  }

  // What the main screen does to play the current entry
  static void prepare(StreamStarService service) throws Exception {
    service.resetPlayer();
    service.setDataSource(UrlTool.normalizeUrl(StreamStarService.getSettings().getCurrentEntryUrl()));
    service.prepareMediaPlayer();
  }

  StreamStarService play(String... names) throws Exception {
    StreamStarService service = service(names);
    prepare(service);
    idle();
    return service;
  }

  ShadowMediaPlayer stream() {
    return players.get(0);
  }

  DataSource source(String name) {
    return DataSource.toDataSource(UrlTool.normalizeUrl(url + name));
  }

  int tones() {
    // A player counts as a tone when its source is the raw tone resource.
    return (int) players.stream().filter(p -> p.getSourceResId() == R.raw.tone).count();
  }

  static void songEnds() {
    // One second is the length of each fake song, so this runs the current song to completion.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
  }

  @Test
  public void goesForegroundAndStopsWhenUnboundIdle() {
    // The foreground notification is titled "StreamStar". Unbinding while nothing plays makes the
    // service stop itself.
    StreamStarService service = startService();
    assertEquals("StreamStar", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    serviceController.unbind();
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void preparedSongStartsPlayingAndNamesItself() throws Exception {
    // The space in the name is sent as %20, which source() also applies, so the data sources
    // compare equal.
    StreamStarService service = play("a b.mp3");
    assertEquals(source("a b.mp3"), stream().getDataSource());
    assertEquals(STARTED, stream().getState());
    assertEquals(PlaybackState.STATE_PLAYING, Session.state.getState());
    assertEquals("a b.mp3", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    // While playing, unbinding does not stop the service.
    serviceController.unbind();
    assertFalse(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void completionPlaysEachNextPlayableThenTone() throws Exception {
    // After a.mp3 ends, sub/ is skipped; after c.mp3 ends, only set.m3u remains and it is not
    // playable, so a tone plays on a new player while c.mp3 stays current.
    play("a.mp3", "sub/", "b b.mp3", "c.mp3", "set.m3u");
    songEnds();
    assertEquals(source("b b.mp3"), stream().getDataSource());
    assertEquals(STARTED, stream().getState());
    songEnds();
    assertEquals(source("c.mp3"), stream().getDataSource());
    assertEquals(0, tones());
    songEnds();
    assertEquals(1, tones());
    assertEquals(STARTED, players.get(players.size() - 1).getState());
    assertEquals("c.mp3", StreamStarService.getSettings().getCurrentEntryName());
  }

  @Test
  public void playerErrorSetsMessagePlaysToneAndTellsListener() throws Exception {
    StreamStarService service = play("a.mp3");
    List<String> errors = new ArrayList<>();
    service.setErrorListener((what, extra) -> errors.add(what + " " + extra));
    // The message names the I/O error, a tone plays, and the listener receives the raw values,
    // both -1004 for MEDIA_ERROR_IO.
    stream().invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_IO);
    assertEquals("[ Network Error  - I/O ]", service.getErrorMessage());
    assertTrue(tones() > 0);
    assertEquals(List.of("-1004 -1004"), errors);
  }

  @Test
  public void sessionCallbackControlsPlayer() throws Exception {
    play("a.mp3", "b.mp3");
    // Pause and play from the session change both the player's state and the published playback
    // state.
    Session.callback.onPause();
    assertEquals(PAUSED, stream().getState());
    assertEquals(PlaybackState.STATE_PAUSED, Session.state.getState());
    Session.callback.onPlay();
    assertEquals(STARTED, stream().getState());
    // Skipping from the session switches the stream's source once the posted work has run.
    Session.callback.onSkipToNext();
    idle();
    assertEquals(source("b.mp3"), stream().getDataSource());
    Session.callback.onSkipToPrevious();
    idle();
    assertEquals(source("a.mp3"), stream().getDataSource());
    assertEquals(STARTED, stream().getState());
    // Stop from the session returns the player to IDLE.
    Session.callback.onStop();
    assertEquals(IDLE, stream().getState());
  }

  @Test
  public void audioFocusDucksPausesRestoresAndStopsOnLoss() throws Exception {
    StreamStarService service = play("a.mp3");
    AudioManager audio = service.getSystemService(AudioManager.class);
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
    // Ducking lowers the volume to 0.1.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    assertEquals(0.1f, stream().getLeftVolume(), 0);
    // The test's own abandon with a null listener resets the record, so the check below detects
    // only an abandon made by the service.
    audio.abandonAudioFocus(null);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertEquals(PAUSED, stream().getState());
    // Focus is kept, or the GAIN that resumes would never come
    assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    // Regaining focus resumes playback at full volume.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals(STARTED, stream().getState());
    assertEquals(1f, stream().getLeftVolume(), 0);
    // A permanent loss stops playback; preparing again starts a new playback.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(service.isPlaying());
    prepare(service);
    idle();
    assertEquals(STARTED, stream().getState());
  }

  @Test
  public void unpluggedHeadphonesPause() throws Exception {
    play("a.mp3");
    // The headphones-unplugged broadcast pauses playback.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idle();
    assertEquals(PAUSED, stream().getState());
  }

  @Test
  public void tagsReachListenerAndA2dpSession() throws Exception {
    // Tags are keyed by the same normalized URL that the service reads.
    String song = UrlTool.normalizeUrl(url + "a.mp3");
    ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
    ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Disc");
    ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    StreamStarService service = service("a.mp3");
    // With A2DP on, the tags are also passed to the media session.
    service.getSystemService(AudioManager.class).setBluetoothA2dpOn(true);
    List<HashMap<String, Object>> tags = new ArrayList<>();
    service.setMetadataListener(tags::add);
    prepare(service);
    waitFor(() -> !tags.isEmpty());
    assertEquals("Band", tags.get(0).get("Artist"));
    assertEquals("Song", Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
    assertEquals("Band", Session.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
    assertEquals("Disc", Session.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
    // The year string "1999" is stored as the long 1999.
    assertEquals(1999, Session.metadata.getLong(MediaMetadata.METADATA_KEY_YEAR));
  }

  @Test
  public void callStateReachesCallStateListener() {
    StreamStarService service = startService();
    List<String> calls = new ArrayList<>();
    service.setCallStateListener((state, number) -> calls.add(state + " " + number));
    // Both the call state and the number reach the listener after the main looper runs.
    shadowOf(service.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
    idle();
    assertEquals(List.of(TelephonyManager.CALL_STATE_RINGING + " 555"), calls);
  }

  @Test
  public void playPauseAndSeekRefusedWhileIdleOrPreparing() throws Exception {
    StreamStarService service = service("a.mp3");
    // With no data source set, start, pause and seek are ignored. In ASSERT mode, a call the
    // player refuses would throw instead.
    service.startPlayer();
    service.pausePlayer();
    service.seekTo(500);
    assertEquals(IDLE, stream().getState());
    service.setDataSource(UrlTool.normalizeUrl(url + "a.mp3"));
    service.prepareMediaPlayer();
    // While the player is preparing, session commands are ignored and no playback state is
    // published.
    Session.callback.onPlay();
    Session.callback.onPause();
    Session.callback.onStop();
    assertEquals(PREPARING, stream().getState());
    assertNull(Session.state);
    // Once preparation completes, playback starts on its own.
    idle();
    assertEquals(STARTED, stream().getState());
  }

  @Test
  public void errorMessageNamesWhatAndListedExtra() {
    StreamStarService service = startService();
    // The first value picks the error name, and an unknown one is called "Undefined Error". The
    // extra is named only when it is a listed code, so the extra 100 adds nothing.
    int[][] cases = {{MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO}, {MediaPlayer.MEDIA_ERROR_SERVER_DIED,
        MediaPlayer.MEDIA_ERROR_TIMED_OUT}, {MediaPlayer.MEDIA_ERROR_MALFORMED, 100}, {7, MediaPlayer.MEDIA_ERROR_UNSUPPORTED}};
    String[] messages = {"[ Unknown Error  - I/O ]", "[ Server Died  - Timed Out ]", "[ Malformed Data ]",
        "[ Undefined Error  - Unsupported ]"};
    for (int i = 0; i < cases.length; i++) {
      stream().invokeErrorListener(cases[i][0], cases[i][1]);
      assertEquals(messages[i], service.getErrorMessage());
    }
  }

  @Test
  public void parseLongOrZeroFallsBackToZero() {
    assertEquals(1999L, (long) StreamStarService.parseLongOrZero("1999"));
    // Text that does not parse as a whole number, and null, both give 0.
    assertEquals(0L, (long) StreamStarService.parseLongOrZero("1999-05"));
    assertEquals(0L, (long) StreamStarService.parseLongOrZero(null));
  }
}
