package com.elnonex.monkey.androapp2020;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. It plays the tracks of the playlist it is handed with one MediaPlayer, takes its
 * commands as started-service actions (PLAY, PAUSE, STOP, PREVIOUS, NEXT), is bound through a
 * ServiceBinder, and tells its listeners what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.elnonex.monkey.androapp2020.audio.action.";
    private static final String EXTRA = "com.elnonex.monkey.androapp2020.extra.";
    private static final String BROADCAST = "com.elnonex.monkey.androapp2020.broadcast.";
    /**
     * The shared offline cache that the screen makes current: a remote track it holds as
     * downloaded plays from its file.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The created service, for the playlist manager's static calls. Read and written on the main
     * thread only.
     */
    private static AudioService instance;

    /**
     * Tracks that failed to play. Callers reset it when they hand over a playlist or take control.
     */
    public int errorCount;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;
    /**
     * An auto-play request that waits for its playlist to be loaded: the playlist's id and the
     * track's index in it. setAutoPlay(false) drops it.
     */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            autoPlay = false;
            if (playlistId == null || playlist != null && playlistId.equals(playlist.id)) {
                play(index);
            } else {
                // The auto-play intent of a finished download, for a playlist this service does
                // not hold: that playlist is loaded first, and playlistLoaded plays the track.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        autoPlay = true;
                        autoPlayPlaylistId = playlistId;
                        autoPlayTrackIndex = index;
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = false;
                    }
                }
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index >= 0) {
                    startTrack(index);
                }
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index >= 0) {
                    startTrack(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The playlist manager has loaded a playlist. A waiting auto-play request for it plays now.
     * Called on the manager's worker thread.
     */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The playlist manager has expanded a playlist; it is handed over as a loaded one is.
     */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && service.autoPlay
                        && playlist.id != null && playlist.id.equals(service.autoPlayPlaylistId)) {
                    service.autoPlay = false;
                    service.playlist = playlist;
                    service.play(service.autoPlayTrackIndex);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True once the current track is prepared, until it is stopped or replaced.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Whether the current track comes over the network, not from an asset or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The current track's title (its uri when it has none), or the no_track text.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Milliseconds into the current track, -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's length in milliseconds, -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (prepared) {
            player.seekTo(milliseconds);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", milliseconds);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Plays the playlist's track at index. The current track, paused, resumes instead; playing or
     * preparing, it goes on.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (state != State.Stopped && index == playlist.getCurrentIndex() && item.equals(currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Prepares the track at index from the start: an asset from the playlist's audioFolder, a
     * remote track from its cached file when downloaded, else from its URL. It starts playing
     * once prepared.
     */
    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(textIntent);
        String cachedPath = currentItem.isRemote() ? getCachedPath(currentItem.uri) : null;
        streaming = currentItem.isRemote() && cachedPath == null;
        try {
            if (streaming) {
                player.setDataSource(currentItem.uri);
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail();
        }
    }

    /**
     * The file of a track that the shared cache holds as downloaded, or null when it holds none
     * or the file is gone.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isReady(uri)) {
            String path = cache.getPath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist names the next one by its repeat and shuffle mode; with none
     * left the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.END_OF_TRACK) : -1;
        if (index >= 0) {
            startTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * The current track could not be played: it is counted, the player stops, and ERROR carries
     * the message (after STATE_CHANGED, which clears the screen's title).
     */
    private void fail() {
        errorCount++;
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText()));
        broadcaster.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }
}
