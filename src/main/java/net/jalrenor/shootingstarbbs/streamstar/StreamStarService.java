/*
 * Background audio service that owns a single MediaPlayer, a MediaSession and the foreground
 * notification, and streams entries from a shared Playlist. Activities bind through LocalBinder,
 * register callbacks in static listener fields, and drive playback through startPlayback,
 * resetPlayer, startPlayer, pausePlayer and seekTo. The player's stage is tracked in static flags:
 * resetPlayer sets idle, setDataSource sets dataSet and clears idle, and prepareMediaPlayer clears
 * dataSet and sets preparing. Start, pause, seek and duration therefore touch the player only once
 * prepareAsync has been called. Audio focus changes, headset-unplug broadcasts and media-session
 * commands feed into the same methods.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Implements OnAudioFocusChangeListener so requestAudioFocus and abandonAudioFocus can pass this
 * service itself as the focus listener.
 */
public final class StreamStarService extends Service implements AudioManager.OnAudioFocusChangeListener {

    // Member variables
    private static MediaPlayer mediaPlayer;
    /**
     * These fields are static, so they outlive a single service instance; onCreate builds the
     * player only while it is null, and onDestroy nulls it after release.
     */
    private static MediaSession mediaSession;
    private static AudioNoisyReceiver noisyReceiver;
    /**
     * Receives each map passed to sendMetaData; while null, only the session metadata is updated.
     */
    private static MetaDataListener metadataListener = null;
    private static TelephonyManager telephonyManager;
    private static PhoneStateListener phoneStateListener;
    private static NotificationManager notificationManager;
    /**
     * Set by prepareMediaPlayer and cleared by resetPlayer or setPreparing(false); isPlaying
     * reports false while it is true.
     */
    private static boolean preparing;
    /**
     * True only between setDataSource and prepareMediaPlayer, when a source is set but not yet
     * being prepared.
     */
    private static boolean dataSet;
    /**
     * True for a new player and after resetPlayer, false once setDataSource succeeds;
     * prepareMediaPlayer does nothing while it is true.
     */
    private static boolean idle;
    /**
     * Set by pausePlayer and by a transient focus loss, cleared by startPlayer and resetPlayer.
     */
    private static boolean paused;

    // Application support members
    static Playlist settings = null;

    /**
     * Latest metadata fetch; onDestroy cancels it and clears the reference.
     */
    FetchMetaDataTask metaDataTask = null;

    /**
     * Each listener field is static, so one callback of each kind is shared across service
     * instances.
     */
    static CompletionListener completionListener = null;

    interface CompletionListener {
        void onCompletion();
    }

    static ReadyListener readyListener = null;

    interface ReadyListener {
        void onReady();
    }

    static ErrorListener errorListener = null;

    interface ErrorListener {
        void onError(int what, int extra);
    }

    static BufferingListener bufferingListener = null;

    interface BufferingListener {
        void onBufferingUpdate(int percent);
    }

    static InfoListener infoListener = null;

    interface InfoListener {
        void onInfo(int what, int extra);
    }

    interface MetaDataListener {
        void onMetaDataRetrieved(HashMap<String, Object> metaData);
    }

    private static ServiceMarker markerListener = null;

    interface ServiceMarker {
    }

    interface CallStateListener {
        void onCallStateChanged(int state, String phoneNumber);
    }

    static CallStateListener callStateListener = null;

    // Used by UI thread
    String errorMessage = "";

    // Service checks these variable to see if it should survive after the player is stopped
    private boolean bound = false;

    // === STANDARD IMPLEMENTATIONS ============================================

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Return binder
        Log.i("StreamStarService", "(onBind) Returning LocalBinder");
        // The bound flag lets onUnbind and both startPlayback paths decide whether the service may
        // stop itself.
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Kill service if not playing or preparing
        Log.i("StreamStarService", "(onUnbind) All clients disconnected");
        bound = false;

        // With no clients left, the service lives on only while a stream is preparing or playing.
        if (!isPreparing() && !isPlaying()) {
            stopSelf();
        }

        // Allow rebinding
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("StreamStarService", "(onRebind) New client connected");
        bound = true;

        // While playing, metadata for the current entry is fetched again.
        if (isPlaying()) {
            startMetaDataTask(settings.getCurrentEntryUrl());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        Log.i("StreamStarService", "(onCreate) Creating service");

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Goes to the foreground at once with an empty subtitle; setDataSource later replaces the
        // subtitle with the entry name.
        showNotification("StreamStar", "");

        // Instantiate data member(s)
        if (settings == null) {
            settings = new Playlist();
        }

        //instantiate media player
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            setIdle(true);
        }

        initMediaSession();

        initSshIfEnabled();

        // Listeners are attached last because setupListeners needs the player created above.
        setupListeners();
    }

    /**
     * Registers call-state updates through ServicePhoneStateListener and creates the
     * headset-unplug receiver without registering it. It also attaches handler objects for the
     * player's completion, prepared, error, buffering and info events.
     */
    private void setupListeners() {
        // Setup telephony manager
        telephonyManager = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
        phoneStateListener = new ServicePhoneStateListener(this);
        // onDestroy ends this subscription with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Setup receiver to control audio output when headset plugged/unplugged
        noisyReceiver = new AudioNoisyReceiver();

        // Setup media player listeners
        mediaPlayer.setOnCompletionListener(new ServiceCompletionListener(this));
        mediaPlayer.setOnPreparedListener(new ServicePreparedListener(this));
        mediaPlayer.setOnErrorListener(new ServiceErrorListener(this));
        mediaPlayer.setOnBufferingUpdateListener(new ServiceBufferingListener(this));
        mediaPlayer.setOnInfoListener(new ServiceInfoListener(this));
    }

    /**
     * Forwards the map to the metadata listener. Only when Bluetooth A2DP audio is on does it also
     * copy the known keys into the MediaSession metadata for the connected device. Text keys are
     * copied with toString, while Year, Raw Duration and Track Number are parsed as longs.
     */
    void sendMetaData(HashMap<String, Object> metaData) {
        Log.d("StreamStarService", "(sendMetaData) s_onMetaDataRetrievedListener " + (metadataListener == null ? "is" : "not") + " null");

        if (metadataListener != null) {
            metadataListener.onMetaDataRetrieved(metaData);
        }

        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        if (am.isBluetoothA2dpOn()) {
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

            if (metaData.containsKey("Title")) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, metaData.get("Title").toString());
            }

            if (metaData.containsKey("Album")) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, metaData.get("Album").toString());
            }

            if (metaData.containsKey("Artist")) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, metaData.get("Artist").toString());
            }

            if (metaData.containsKey("Author")) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_AUTHOR, metaData.get("Author").toString());
            }

            if (metaData.containsKey("Composer")) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_COMPOSER, metaData.get("Composer").toString());
            }

            if (metaData.containsKey("Writer")) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_WRITER, metaData.get("Writer").toString());
            }

            if (metaData.containsKey("Date")) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_DATE, metaData.get("Date").toString());
            }

            if (metaData.containsKey("Genre")) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_GENRE, metaData.get("Genre").toString());
            }

            if (metaData.containsKey("Year")) {
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_YEAR, parseLongOrZero(metaData.get("Year").toString()));
            }

            if (metaData.containsKey("Raw Duration")) {
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, parseLongOrZero(metaData.get("Raw Duration").toString()));
            }

            if (metaData.containsKey("Track Number")) {
                // A Track Number of 7 is stored as 7, while text such as 7/12 is stored as 0.
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, parseLongOrZero(metaData.get("Track Number").toString()));
            }

            MediaMetadata mediaMetadata = metadataBuilder.build();
            mediaSession.setMetadata(mediaMetadata);
        }
    }

    /**
     * If initiated in Settings, init SSH
     */
    private void initSshIfEnabled() {
        // The use_ssh preference defaults to false, and the SSH settings are loaded before connect
        // is called.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean("use_ssh", false)) {
            SettingsFragment.loadSshSettings(this);
            SshManager.connect();
        }
    }

    /**
     * Parses a decimal long and returns 0 when the text is not a valid number. For example, 42
     * gives 42, while 4/12 and null both give 0 because Long.parseLong throws
     * NumberFormatException for them.
     */
    public static Long parseLongOrZero(String numberString) {
        Long longValue = 0L;
        try {
            longValue = Long.parseLong(numberString);
        } catch (NumberFormatException e) {
            // Fall back to zero
        }
        return longValue;
    }

    /**
     * The song check reads the playlist's current entry, not the url argument, and only a song
     * starts an asynchronous fetch.
     */
    void startMetaDataTask(String url) {

        // Fetch metadata only for songs
        if (settings.getCurrentEntry().isSong()) {
            metaDataTask = new FetchMetaDataTask(this);
            metaDataTask.execute(url);
        }
    }

    /**
     * Plays the bundled tone on a separate short-lived MediaPlayer, so the streaming player and
     * its stage flags are untouched; PlayerReleaseListener gets this player's completion.
     */
    final void playTone() {
        MediaPlayer tonePlayer = MediaPlayer.create(getApplicationContext(), R.raw.tone);
        tonePlayer.setOnCompletionListener(new PlayerReleaseListener(this));
        tonePlayer.start();
    }

    /**
     * Each call registers noisyReceiver for headset-unplug broadcasts and is meant to be paired
     * with unregisterNoisyReceiver.
     */
    final void registerNoisyReceiver() {

        IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, noisyIntentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * catching it lets onDestroy call this unconditionally.
     */
    final void unregisterNoisyReceiver() {

        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // Ignore any error
            Log.d("StreamStarService", "(unregisterAudioManagerIntent) Ignoring error: " + e.getMessage());
        }
    }



    /**
     * An inner class, so it can call pausePlayer on this service; pausePlayer then acts only if a
     * prepared stream is playing.
     */
    public class AudioNoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                Log.d("StreamStarService", "MusicIntentReceiver fired; pausing playback");
                if (mediaPlayer != null) {
                    pausePlayer();
                }
            }
        }
    }



    /**
     * Uses the stream-type focus API, hence the suppressed deprecation; returns true only when the
     * result is AUDIOFOCUS_REQUEST_GRANTED.
     */
    @SuppressWarnings("deprecation")
    private boolean requestAudioFocus() {

        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // Request AudioFocus
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        audioManager.abandonAudioFocus(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("StreamStarService", "(onStartCommand) Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Tears down in order. It cancels a pending metadata fetch, unregisters the headset receiver,
     * releases the player and clears its static reference so the next onCreate builds a fresh one.
     * It then releases the session, stops call-state listening, clears notifications and closes
     * SSH.
     */
    @Override
    public void onDestroy() {
        Log.i("StreamStarService", "(onDestroy) Destroying service");

        if (metaDataTask != null) {
            metaDataTask.cancel(true);
            metaDataTask = null;
        }

        unregisterNoisyReceiver();

        releasePlayer();
        // The static field outlives this instance, and a released player cannot be used again.
        mediaPlayer = null;

        if (mediaSession != null) {
            mediaSession.release();
        }

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        notificationManager.cancelAll();

        SshManager.disconnect();
    }

    // What to do when memory is low
    @Override
    public void onLowMemory() {
        Log.w("StreamStarService", "(onLowMemory) ** RUNNING LOW ON SYSTEM MEMORY **");
    }

    /**
     * Fixed notification id, so every showNotification call replaces the same foreground
     * notification.
     */
    private final static int SSNID = 64;

    /**
     * Builds an ongoing notification whose tap opens StreamStar and promotes the service to the
     * foreground with it; the single-argument NotificationCompat.Builder constructor is
     * deprecated.
     */
    @SuppressWarnings("deprecation")
    private void showNotification(CharSequence contentText, CharSequence contentSubText) {

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0,
                        new Intent(this, StreamStar.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        Notification notification =
                new NotificationCompat.Builder(this)
                        .setContentTitle(contentText)
                        .setContentText(contentSubText)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setOngoing(true)
                        .setContentIntent(contentIntent)
                        .build();

        startForeground(SSNID, notification);
    }

    // === GETTERS/SETTERS =====================================================

    static Playlist getSettings() {
        // Created lazily, so callers get a Playlist even before onCreate has run.
        if (settings == null) {
            settings = new Playlist();
        }
        return settings;
    }

    static void setSettings(Playlist settings) {
        // Replaces the Playlist for every instance; a null here is replaced by a new one on the
        // next getSettings or onCreate.
        StreamStarService.settings = settings;
    }

    //----- ABSTRACTIONS -----

    boolean isPaused() {
        return paused;
    }

    static void updatePaused(boolean paused) {
        StreamStarService.paused = paused;
    }

    boolean isPreparing() {
        return preparing;
    }

    private boolean isDataSet() {
        return dataSet;
    }

    private boolean isIdle() {
        return idle;
    }

    void setPreparing(boolean preparing) {
        StreamStarService.preparing = preparing;
    }

    private void setDataSet(boolean dataSet) {
        StreamStarService.dataSet = dataSet;
    }

    private void setIdle(boolean idle) {
        StreamStarService.idle = idle;
    }

    boolean hasError() {
        // Any non-empty errorMessage counts; while it is set, startPlayback and
        // startPlaybackFallback load no new source.
        return !errorMessage.isEmpty();
    }

    String getErrorMessage() {
        return errorMessage;
    }

    private void initMediaSession() {
        // onCreate builds a new session each time, and onDestroy releases it.
        mediaSession = new MediaSession(this, "StreamStarServiceMediaSession");

        // Listen for media session commands
        mediaSession.setCallback(new MediaSessionCallback(this));

        // Indicate that the MediaSession handles transport control commands
        // through its MediaSession.Callback.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Set the session active
        mediaSession.setActive(true);
    }

    /**
     * Resets the player so setDataSource finds it idle, then moves to the next playable entry and
     * begins asynchronous preparation. If an error is already recorded or the playlist cannot
     * advance, a tone plays, and with no bound client the service stops itself. A failing source
     * or prepare call records the exception's simple class name, e.g. ERROR (IOException), and
     * plays the tone.
     */
    final void startPlayback() {
        resetPlayer();

        if (!hasError() && settings.advanceToNextPlayable()) {
            try {
                setDataSource(UrlTool.normalizeUrl(settings.getCurrentEntryUrl()));

                prepareMediaPlayer();
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                Log.e("StreamStarService", e.toString());
                errorMessage = "ERROR (" + e.getClass().getSimpleName() + ")";
                playTone();
            }
        } else {
            playTone();
            if (!bound) {
                stopSelf();
            }
        }
    }

    /**
     * Same sequence as startPlayback, but steps back with rewindToPrevious instead of advancing.
     */
    final void startPlaybackFallback() {
        resetPlayer();

        if (!hasError() && settings.rewindToPrevious()) {
            try {
                setDataSource(UrlTool.normalizeUrl(settings.getCurrentEntryUrl()));

                prepareMediaPlayer();
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                Log.e("StreamStarService", e.toString());
                errorMessage = "ERROR (" + e.getClass().getSimpleName() + ")";
                playTone();
            }
        } else {
            playTone();
            if (!bound) {
                stopSelf();
            }
        }
    }

    // === STREAMING FUNCTIONS =================================================
    void resetPlayer() {
        // The stop, skip and startPlayback paths rely on this to return the player to idle before
        // a new source is set.
        Log.d("StreamStarService", "(mpReset) Resetting MediaPlayer");

        // Focus is dropped before reset; flags return to idle, no source, not preparing, not paused.
        abandonAudioFocus();

        mediaPlayer.reset();

        updatePaused(false);
        setPreparing(false);
        setDataSet(false);
        setIdle(true);
    }//end resetPlayer()

    /**
     * A released player cannot be used again; onDestroy calls this and then nulls the field.
     */
    private void releasePlayer() {
        Log.d("StreamStarService", "(mpRelease) Releasing MediaPlayer");

        abandonAudioFocus();

        mediaPlayer.release();
    }//end releasePlayer()

    /**
     * Starts only when audio focus is granted and prepareAsync has been called (dataSet and idle
     * both false). Focus is requested before the stage flags are checked.
     */
    void startPlayer() {

        if (!requestAudioFocus() || isDataSet() || isIdle()) {
            Log.i("StreamStarService", "(mpStart) Unable to gain audio focus.");
        } else {
            Log.d("StreamStarService", "(mpStart) Starting MediaPlayer");

            // A partial wake lock keeps the CPU running during playback with the screen off.
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.start();

            updatePaused(false);
            setPlaybackState(PlaybackState.STATE_PLAYING);
        }
    }//end startPlayer()

    void pausePlayer() {

        // Acts only on a prepared player that is playing. Unlike a transient focus loss, it
        // abandons focus, so no later focus callback resumes playback.
        if (mediaPlayer.isPlaying() && !isDataSet() && !isIdle()) {
            Log.d("StreamStarService", "(mpPause) Pausing MediaPlayer");

            abandonAudioFocus();

            mediaPlayer.pause();
            updatePaused(true);

            setPlaybackState(PlaybackState.STATE_PAUSED);
        }
    }//end pausePlayer()

    /**
     * Every state advertises the same set of transport actions and an unknown position, so
     * controllers see play, pause, skip and stop enabled whether playing or paused.
     */
    private void setPlaybackState(int state) {
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0)
                .build();

        mediaSession.setPlaybackState(playbackState);
    }

    void seekTo(int secondsElapsed) {

        // Ignored in the idle and source-set stages; RewindButtonListener passes 0 to restart the
        // entry.
        if (!isDataSet() && !isIdle()) {
            mediaPlayer.seekTo(secondsElapsed);
        }
    }//end seekTo()

    /**
     * Does nothing while a source is set but unprepared; callers in this class reset the player
     * first, so it is idle here. On success the notification subtitle shows the current entry name
     * and the stage moves from idle to source set. If MediaPlayer throws, the flags and the
     * notification stay unchanged.
     */
    void setDataSource(String url) throws IOException {
        // Check if media player is in Idle state
        if (!isDataSet()) {
            Log.d("StreamStarService", "(mpSetDataSource) Setting data source to " + url);

            mediaPlayer.setDataSource(url);

            showNotification("StreamStar", settings.getCurrentEntryName());

            setDataSet(true);
            setIdle(false);
        }
    }//end setDataSource()

    void prepareMediaPlayer() {

        // Needs a source from setDataSource and does nothing on an idle player. The stream type is
        // set before prepareAsync, as MediaPlayer requires, and the prepared listener set in
        // setupListeners reports the result later.
        if (!isIdle()) {
            Log.d("StreamStarService", "(mpPrepareAsync) Preparing MediaPlayer");

            setDataSet(false);
            setPreparing(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        }
    }//end prepareMediaPlayer()

    void updateStreamVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    boolean isPlaying() {
        // Reports false while preparing, so onUnbind checks both isPreparing and isPlaying before
        // stopping.
        return !isPreparing() && mediaPlayer.isPlaying();
    }

    int getCurrentPosition() {
        // A paused or preparing player reports 0, not its real position.
        return isPlaying() ? mediaPlayer.getCurrentPosition() : 0;

    }

    int getDuration() {
        // Gives 0 until prepareAsync has been called and preparing has been cleared, e.g. while a
        // new stream is still preparing.
        return !isPreparing() && !isDataSet() && !isIdle() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i("StreamStarService", "(onAudioFocusChange) focusChange = " + focusChange);

        switch (focusChange) {
            // GAIN also ends ducking by restoring full volume; startPlayer only succeeds on a
            // prepared player.
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (!mediaPlayer.isPlaying()) {
                    startPlayer();
                }

                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and reset the media
                // player, which frees the stream and leaves the player ready for the next one
                resetPlayer();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop playback. Focus is kept, unlike
                // in pausePlayer, so the GAIN case above resumes playback
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updatePaused(true);
                    setPlaybackState(PlaybackState.STATE_PAUSED);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                if (mediaPlayer.isPlaying()) {
                    // Ducks to a 0.1 volume factor on both channels until the GAIN case restores
                    // 1.0.
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }

                break;
        }
    }

    // === CALLBACK HANDLING ===================================================

    void setCompletionListener(CompletionListener l) {
        // Each setter overwrites a static field, so the newest listener replaces the old one for
        // all instances, and null detaches it.
        completionListener = l;
    }

    void setReadyListener(ReadyListener l) {
        readyListener = l;
    }

    void setErrorListener(ErrorListener l) {
        errorListener = l;
    }

    void setBufferingListener(BufferingListener l) {
        bufferingListener = l;
    }

    void setInfoListener(InfoListener l) {
        infoListener = l;
    }

    void setMarkerListener(ServiceMarker l) {
        markerListener = l;
    }

    void setCallStateListener(CallStateListener l) {
        callStateListener = l;
    }

    void setMetadataListener(MetaDataListener l) {
        metadataListener = l;
    }

    // === LOCAL BINDER CLASS ==================================================
    class LocalBinder extends Binder {
        /**
         * Hands over the service object directly, so this binder serves only clients in the same
         * process.
         */
        StreamStarService getService() {
            // Return this instance of LocalService so clients can call public methods
            Log.d("StreamStarService", "(getService) Returning StreamStarService.this");
            return StreamStarService.this;
        }
    }
}//end StreamStarService
