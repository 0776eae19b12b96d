/*
 * Exercises Audio618289_PlaylistManager's load, save, expand and cancel actions, and Playlist's
 * cursor movement. Tests start the manager either through the screen or by sending it intents.
 * They then read the local broadcasts it sends, which takeBroadcasts reduces to the action's last
 * word and any STATUS, along with the rows shown, the saved file and the static current playlist.
 * The content server is set up in setUp but only started where a test needs the M3U reachable, so
 * without it expansion fails. Two cancel tests hold the manager's worker on a named pipe or a
 * silent socket until the cancel has been sent.
 */
package com.elnonex.monkey.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.elnonex.monkey.androapp2020.Playlist.RepeatMode;
import com.elnonex.monkey.androapp2020.Playlist.ShuffleMode;
import com.elnonex.monkey.androapp2020.stubs.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * File name in app storage that the screen's manager loads from and saves to.
     */
    private static final String FILE = "Audio618289_playlist.json";
    /**
     * Id given to the playlist the first test saves, which the screen then loads as it is.
     */
    private static final String ID = "Audio618289/playlist_1064714_886711_618289";
    private static final String PREFIX = "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.";
    private static final String EXTRA = "com.elnonex.monkey.androapp2020.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AndroidOs os;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static and outlives a test, so it is cleared before each one.
        Audio618289_PlaylistManager.setCurrentPlaylist(null);
        os = new AndroidOs();
        IntentFilter filter = new IntentFilter();
        // Adding the default category lets broadcasts that carry that category still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // The receiver only records intents; the tests take and clear the list afterwards.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Not started here, so the M3U address stays unreachable unless a test calls start.
        server = ContentServer.fromSetting(new File("."));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The broadcasts so far, each as its action's last word and its STATUS extra; clears them. */
    private List<String> takeBroadcasts() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            result.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                    + (status != null ? " " + status : ""));
        }
        broadcasts.clear();
        return result;
    }

    /**
     * The broadcasts of a manager that was cancelled: it is destroyed at once, so settling alone
     * does not wait for its worker.
     */
    private List<String> awaitBroadcasts() {
        // Waits until the first broadcast arrives or the limit passes, then settles so that any
        // later broadcasts are collected too.
        os.runUntil(() -> !broadcasts.isEmpty(), 10000);
        os.settle();
        return takeBroadcasts();
    }

    /** The M3U entry's address. */
    private String m3u() {
        // Entry 4 of the track files array is the M3U whose entries expand into rows 4 and 5.
        return app.getResources().getStringArray(R.array.Audio618289_track_files)[4];
    }

    private static Playlist twoAssets(String id) {
        // The four arrays run in parallel, with one entry per track.
        return new Playlist.Builder(id, "Saved").setTracks(new String[]{"chime.wav", "intro.mp3"},
                new String[]{"First", "Second"}, new String[]{"d1", "d2"},
                new String[]{"ASSET", "ASSET"}).build();
    }

    private List<String> rows(Audio618289 screen) {
        List<String> titles = new ArrayList<>();
        // Reads the title of each child the list currently holds, in child order.
        for (int i = 0; i < screen.playlistView.getChildCount(); i++) {
            PlaylistAdapter.ViewHolder row = (PlaylistAdapter.ViewHolder) screen.playlistView
                    .getChildViewHolder(screen.playlistView.getChildAt(i));
            titles.add(row.title.getText().toString());
        }
        return titles;
    }

    private ActivityController<Audio618289> startScreen() {
        ActivityController<Audio618289> screen = Robolectric.buildActivity(Audio618289.class).setup();
        os.settle();
        return screen;
    }

    @Test
    public void loadingAFreshFileShowsItsRows() throws Exception {
        // The file written here is fresh and carries ID, so the screen loads it and then saves it,
        // without any expansion.
        new Playlist.Store(twoAssets(ID)).save(app, FILE);

        Audio618289 screen = startScreen().get();

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), takeBroadcasts());
        assertEquals(Arrays.asList("First", "Second"), rows(screen));
    }

    @Test
    public void missingOrStaleFileIsExpandedAndSaved() throws Exception {
        server.start();
        List<String> expanded = Arrays.asList("Chime", "Intro", "Morning Light", "Sample Radio",
                "Quiet Quartet - Noon Walk", "Quiet Quartet - Evening Tide");

        ActivityController<Audio618289> screen = startScreen();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                takeBroadcasts());
        assertEquals(expanded, rows(screen.get()));
        // Destroying the screen and settling lets the save finish before the file is read back.
        screen.pause().stop().destroy();
        os.settle();
        Playlist.Store store = new Playlist.Store();
        store.load(app, FILE);
        Playlist saved = new Playlist(store, app);
        // M3U entries resolve against the M3U's own address, so noon.mp3 takes the place of
        // sessions.m3u.
        assertEquals(m3u().replace("sessions.m3u", "noon.mp3"), saved.getUri(4));
        assertEquals(AudioItem.Type.REMOTE_FILE, saved.getItem(4).type);
        assertEquals("A track from the Sessions playlist.", saved.getItem(5).description);

        // A day and an hour later the saved file is stale, and the arrays are expanded again.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
        // 25 * 3600 * 1000 = 90,000,000 ms back, which the test expects the manager to report as
        // STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Drops the broadcasts left over from the first run, so that only the second start's
        // broadcasts are compared.
        takeBroadcasts();
        screen = startScreen();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                takeBroadcasts());
        assertEquals(expanded, rows(screen.get()));
    }

    @Test
    public void anUnreachableM3uEndsErrorExpandingAndSavesNothing() {
        Audio618289 screen = startScreen().get();

        // Without a started server the M3U fetch fails, so nothing is expanded or saved, no file
        // exists and the list is empty.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"),
                takeBroadcasts());
        assertEquals(Collections.emptyList(), rows(screen));
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void saveThenLoadRoundTripsAndOtherContentIsNotLoaded() throws Exception {
        Playlist playlist = twoAssets("round-trip");
        playlist.getItem(1).album = "Album";
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // Shuffling before the save gives shuffleOrder content to round-trip.
        playlist.shuffle();
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        playlist.extras = Collections.singletonMap("key", "value");
        // SAVE writes the static current playlist, so it is set first and cleared before LOAD,
        // which makes the loaded copy come from the file.
        Audio618289_PlaylistManager.setCurrentPlaylist(playlist);
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Audio618289_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "round-trip.json"));
        os.settle();
        Audio618289_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Audio618289_PlaylistManager.createLoadIntent(app, "round-trip.json"));
        os.settle();

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), takeBroadcasts());
        Playlist loaded = Audio618289_PlaylistManager.getCurrentPlaylist();
        // A separate object that still matches by isSameAs, items and shuffle order, which shows
        // it came from the file.
        assertTrue(loaded != playlist && loaded.isSameAs(playlist));
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        // The test expects "audio" for audioFolder, which it never sets, alongside the values it
        // did set.
        assertEquals(Arrays.asList("Saved", "audio", RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE, 1, "value"),
                Arrays.asList(loaded.title, loaded.audioFolder, loaded.repeatMode, loaded.shuffleMode,
                        loaded.currentIndex, loaded.extras.get("key")));

        // Content that is not a playlist leaves the store FAILED and the status LOADING.
        try (FileOutputStream out = app.openFileOutput("other.json", 0)) {
            // Valid JSON, but an array rather than a playlist object.
            out.write("[1, 2]".getBytes(StandardCharsets.UTF_8));
        }
        app.startService(Audio618289_PlaylistManager.createLoadIntent(app, "other.json"));
        os.settle();
        // Only NOT_LOADED with LOADING is sent, and no ERROR broadcast follows.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED LOADING"), takeBroadcasts());
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // The load waits on a pipe, which gets the playlist only after the cancel.
        File pipe = new File(app.getFilesDir(), FILE);
        // mkfifo makes a named pipe, and opening it for reading blocks until a writer opens it, so
        // the load is held before it reads anything; the host needs a mkfifo command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Audio618289_PlaylistManager manager = os.service(Audio618289_PlaylistManager.class);
        // Start ids 1 and 2 make the load and the cancel separate commands to the same manager.
        manager.onStartCommand(Audio618289_PlaylistManager.createLoadIntent(app, FILE), 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        // A valid playlist reaches the pipe only after the cancel, so the load could still succeed
        // but has to end cancelled.
        new Playlist.Store(twoAssets(ID)).save(app, "copy.json");
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(new File(app.getFilesDir(), "copy.json").toPath()));
        }

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), awaitBroadcasts());
        // The content read after the cancel is not made current.
        assertNull(Audio618289_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The M3U fetch gets no answer until the cancel has arrived.
        int port = Uri.parse(m3u()).getPort();
        // Listens on the M3U's port on loopback with a backlog of one; the 10000 ms timeout makes
        // accept fail rather than hang if no fetch arrives.
        try (ServerSocket silent = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            Audio618289_PlaylistManager.setCurrentPlaylist(twoAssets(ID));
            Audio618289_PlaylistManager manager = os.service(Audio618289_PlaylistManager.class);
            // EXPAND gets the same four parallel resource arrays that the screen uses.
            manager.onStartCommand(new Intent(PREFIX + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618289_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio618289_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618289_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618289_track_types), 0, 1);
            try (Socket fetch = silent.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream()));
                // An HTTP request's headers end at an empty line, after which the client sends
                // nothing more until it gets an answer.
                while (!request.readLine().isEmpty()) {
                    // The whole request has come: the fetch now waits for the answer.
                }
                // The connection stays open while the cancel is sent and closes only when the try
                // block ends.
                manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
            }
        }

        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), awaitBroadcasts());
        // The two-track playlist set earlier is still current, because the cancelled expansion
        // replaced nothing.
        assertEquals(2, Audio618289_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowRepeatAndShuffle() {
        Playlist playlist = new Playlist.Builder("id", "t").setTracks(new String[]{"a", "b", "c"},
                new String[3], new String[3], new String[]{"ASSET", "ASSET", "ASSET"}).build();
        playlist.setCurrentIndex(2);
        // With repeat off at the last track, both manual and end-of-track next return -1 and the
        // cursor stays at 2; previous at 0 does the same.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // Repeat-one replays the same track at its end, while manual moves still go on and wrap:
        // previous from 0 gives 2, and next from 2 gives 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // Repeat-all wraps both ways: previous from 0 goes to 2, and the end of 2 goes to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.END_OF_TRACK));

        // Shuffled, the cursor walks the shuffle order and wraps from its last entry to its first.
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        // Starts at the last shuffle entry: next wraps to entry 0, next again goes to entry 1, and
        // previous goes back to entry 0.
        playlist.setCurrentIndex(order.get(2));
        assertEquals((int) order.get(0), playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals((int) order.get(1), playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals((int) order.get(0), playlist.previous());
        playlist.repeatMode = RepeatMode.OFF;
        // With repeat off at shuffle entry 0, previous has nowhere to go and returns -1.
        assertEquals(-1, playlist.previous());
    }
}
