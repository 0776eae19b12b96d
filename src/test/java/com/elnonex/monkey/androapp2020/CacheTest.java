/*
 * Tests AudioCacheService through the real screen. Most tests open Audio618289 and pick a playlist
 * row by its uri. They then trigger downloads, deletes and cancels through context-menu groups or
 * direct service intents, and let AndroidOs run the system until a cache state or broadcast
 * appears. Broadcasts are caught by collect's local receivers, and cache state is read from the
 * single AudioCacheService instance AndroidOs keeps. Restart tests call newProcess again to drop
 * the static caches before reopening the screen, and the last test works on AudioCacheMap alone.
 */
package com.elnonex.monkey.androapp2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.elnonex.monkey.androapp2020.CacheItem.ItemState;
import com.elnonex.monkey.androapp2020.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The external storage state is set to mounted and the sample content server is started for each
 * test. The server is stopped after each one.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String KEY = "audio_cache.dat";
    private static final String SCREEN_KEY = "Audio618289_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private AndroidOs os;
    private ActivityController<Audio618289> controller;
    private Audio618289 screen;

    @Before
    public void startSystem() throws Exception {
        // External storage is marked mounted before any service is created, so the whole test sees
        // it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ContentServer.fromSetting(new File("."));
        server.start();
        newProcess();
    }

    @After
    public void stopSystem() {
        server.stop();
    }

    /** No caches or local receivers left in memory (both are static), new service instances. */
    private void newProcess() {
        // The static caches are cleared before the new AndroidOs is built, because its constructor
        // already creates and binds AudioCacheService.
        AudioCacheService.putCache(KEY, null);
        AudioCacheService.putCache(SCREEN_KEY, null);
        os = new AndroidOs();
    }

    private void openScreen() {
        controller = Robolectric.buildActivity(Audio618289.class).setup();
        screen = controller.get();
        // settle() delivers the service starts the screen made during setup, so the cache is
        // loaded before a test reads it.
        os.settle();
    }

    private AudioCacheService cache() {
        return os.service(AudioCacheService.class);
    }

    private AudioItem item(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** The row whose uri ends so, or of a live stream for null. */
    private int row(String end) {
        // The loop has no upper bound, so the playlist must hold a matching row.
        for (int row = 0; ; row++) {
            AudioItem item = item(row);
            if (end == null ? item.type.isLiveStream() : item.uri.endsWith(end)) {
                return row;
            }
        }
    }

    private void contextAction(int group, int row) {
        // The menu item's id carries the row, and its group id selects the action that
        // onContextItemSelected performs.
        RoboMenuItem menuItem = new RoboMenuItem(row);
        menuItem.setGroupId(group);
        screen.onContextItemSelected(menuItem);
    }

    /** A DOWNLOAD request as the screen sends it while the cache service is not bound. */
    private void requestDownload(String uri) {
        screen.startService(new Intent("com.elnonex.monkey.androapp2020.AudioCache.action.DOWNLOAD", null,
                app, AudioCacheService.class).putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", uri));
    }

    private void awaitState(String uri, ItemState state) {
        // The timeout does not fail the test by itself; the assertion that follows reports the
        // state actually reached.
        os.runUntil(() -> cache().currentCache.getItemState(uri) == state, 5000);
        assertEquals(state, cache().currentCache.getItemState(uri));
    }

    private List<String> collect(String action, String extra) {
        List<String> values = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // Adding the default category lets broadcasts that carry it match; broadcasts with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered until newProcess replaces the LocalBroadcastManager
        // instance. The list fills only while AndroidOs idles the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getStringExtra("com.elnonex.monkey.androapp2020.extra." + extra));
            }
        }, filter);
        return values;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndDeleteRemovesIt() throws Exception {
        openScreen();
        int row = row("/noon.mp3");
        String uri = item(row).uri;

        // After group 12 the test awaits DOWNLOADED, and the file must match the server's copy
        // byte for byte.
        contextAction(12, row);
        awaitState(uri, ItemState.DOWNLOADED);
        File file = new File(cache().getItemPath(uri));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/noon.mp3")), Files.readAllBytes(file.toPath()));
        assertTrue(cache().getCacheItem(uri).cached);
        assertFalse(os.service(AudioService.class).isPlaying());

        // A second request finds the file in the cache and leaves no download notification.
        contextAction(12, row);
        os.settle();
        // No foreground notification after the repeat request shows that it never started a second
        // download.
        assertNull(shadowOf(cache()).getLastForegroundNotification());

        List<String> deleted = collect("com.elnonex.monkey.androapp2020.AudioCache.broadcast.DELETED", "FROM_URI");
        contextAction(19, row);
        // The DELETED broadcast is awaited first, so the file and flag checks run only after the
        // delete has been done.
        os.runUntil(() -> !deleted.isEmpty(), 5000);
        assertEquals(Arrays.asList(uri), deleted);
        assertFalse(file.exists());
        assertFalse(cache().getCacheItem(uri).cached);
        assertEquals(ItemState.READY, cache().currentCache.getItemState(uri));
    }

    private static DataSource dataSource(AudioService player) {
        // The MediaPlayer is read from AudioService's private field "player", so the shadow can
        // report which source it was given.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player")).getDataSource();
    }

    @Test
    public void downloadWithAutoPlayPlaysTheCachedFileAndStreamsOnceItIsGone() {
        openScreen();
        int row = row("/morning.mp3");
        String uri = item(row).uri;
        AudioService player = os.service(AudioService.class);

        contextAction(11, row);
        os.runUntil(() -> player.isPlaying(), 5000);
        assertEquals(ItemState.DOWNLOADED, cache().currentCache.getItemState(uri));
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        File file = new File(cache().getItemPath(uri));
        // The player's source is the cached file's path rather than the uri, and so isStreaming()
        // is false.
        assertEquals(DataSource.toDataSource(file.getPath()), dataSource(player));
        assertFalse(player.isStreaming());

        contextAction(17, row);
        os.settle();
        // The delete has to succeed, which proves the file was still there after group 17. Without
        // the file, the next tap has to fall back to the uri.
        assertTrue(file.delete());
        PlayerTest.tapRow(screen, os, row);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(uri), dataSource(player));
        assertTrue(player.isStreaming());
    }

    @Test
    public void cachedFileRemovedBehindTheCachesBackLosesItsFlagWhenTheScreenOpensAgain() {
        openScreen();
        int row = row("/noon.mp3");
        String uri = item(row).uri;
        contextAction(12, row);
        awaitState(uri, ItemState.DOWNLOADED);
        assertTrue(new File(cache().getItemPath(uri)).delete());
        // The activity is taken all the way to destroy and the system is settled before it is
        // reopened. The missing file is therefore only noticed when the screen opens again.
        controller.pause().stop().destroy();
        os.settle();

        openScreen();
        assertFalse(cache().getCacheItem(uri).cached);
    }

    @Test
    public void htmlAnswerEndsInError() {
        openScreen();
        // The uri points to a page on the same server instead of a sound file, so the download
        // receives an HTML answer.
        String uri = item(row("/noon.mp3")).uri.replace("noon.mp3", "7.html");
        List<String> errors = collect("com.elnonex.monkey.androapp2020.AudioCache.broadcast.ERROR", "ERROR_MESSAGE");

        requestDownload(uri);
        awaitState(uri, ItemState.ERROR);
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        String path = cache().getItemPath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its ".part" file may remain after the error.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache().getCacheItem(uri).cached);
    }

    @Test
    public void cancelStopsARunningDownload() {
        openScreen();
        int row = row(null);
        String uri = item(row).uri;

        // A live stream never ends, so its download runs until it is cancelled.
        requestDownload(uri);
        awaitState(uri, ItemState.DOWNLOADING);
        File part = new File(cache().getItemPath(uri) + ".part");
        // The download has to have written bytes to the ".part" file before the cancel, so that
        // the cancel stops a transfer that is actually running.
        assertTrue(os.runUntil(() -> part.length() > 0, 5000));

        contextAction(13, row);
        awaitState(uri, ItemState.CANCELLED);
        assertFalse(part.exists());
        assertFalse(new File(cache().getItemPath(uri)).exists());
        assertFalse(cache().isPending(uri));

        // A download cancelled after a switch to a cache file that does not hold it ends too.
        requestDownload(uri);
        awaitState(uri, ItemState.DOWNLOADING);
        // Switching to "other.dat" leaves a running download that the current cache file does not
        // hold. The CANCEL then goes straight to FileDownloader, which has to end it anyway.
        cache().switchCache("other.dat", false);
        screen.startService(new Intent("com.elnonex.monkey.androapp2020.FileDownloader.action.CANCEL", null,
                app, FileDownloader.class).putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", uri));
        assertTrue(os.runUntil(() -> !cache().isPending(uri), 5000));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void noConnectivityRefusesADownload() {
        openScreen();
        // Connectivity is removed only after the screen is open, so only the download request
        // meets a missing network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int row = row("/noon.mp3");
        String uri = item(row).uri;

        contextAction(12, row);
        os.settle();
        assertFalse(cache().isItemCached(uri));
        assertFalse(cache().isPending(uri));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void savedCacheLoadsBackAfterARestart() {
        openScreen();
        String uri = item(row("/noon.mp3")).uri;
        cache().setItemValue(uri, 4200);
        List<String> saved = collect("com.elnonex.monkey.androapp2020.AudioCache.broadcast.SAVED", "FILENAME");
        screen.startService(new Intent("com.elnonex.monkey.androapp2020.AudioCache.action.SAVE_CACHE", null,
                app, AudioCacheService.class));
        os.settle();
        // The SAVED broadcast names the file KEY, which shows that the shared cache file was
        // written.
        assertEquals(Arrays.asList(KEY), saved);

        // After newProcess nothing is held in memory, so the value 4200 can only come back from
        // the saved file.
        newProcess();
        openScreen();
        assertEquals(KEY, cache().currentKey);
        assertEquals(4200, cache().getCacheItem(uri).value);

        // LOAD_CACHE reads the current file again; what changed since is kept.
        cache().setItemValue(uri, 0);
        List<String> loaded = collect("com.elnonex.monkey.androapp2020.AudioCache.broadcast.LOADED", "FILENAME");
        screen.startService(new Intent("com.elnonex.monkey.androapp2020.AudioCache.action.LOAD_CACHE", null,
                app, AudioCacheService.class));
        os.settle();
        assertEquals(Arrays.asList(KEY), loaded);
        assertEquals(0, cache().getCacheItem(uri).value);
    }

    @Test
    public void perScreenCacheFileIsMergedAndDeleted() throws Exception {
        // A cache holding one DOWNLOADED, ready item is saved under the per-screen file name
        // before the screen opens.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("old.mp3", true);
        old.setState("old.mp3", ItemState.DOWNLOADED);
        old.save(app, SCREEN_KEY);

        openScreen();
        assertEquals(KEY, cache().currentKey);
        assertTrue(cache().isItemReady("old.mp3"));
        assertFalse(app.getFileStreamPath(SCREEN_KEY).exists());
        // Opening the screen merges that item into the KEY cache and deletes the per-screen file.
        assertTrue(AudioCacheService.isNotFound(app, SCREEN_KEY));
    }

    @Test
    public void updaterRecordsADownloadInAnotherCacheFile() throws Exception {
        openScreen();
        List<String> downloaded = collect("com.elnonex.monkey.androapp2020.AudioCache.broadcast.DOWNLOADED", "TO_PATH");
        // The updater writes to "other.dat", not to the current cache. The test checks both that
        // file's contents and that the current cache did not change.
        screen.startService(new Intent("com.elnonex.monkey.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, app, AudioCacheUpdater.class)
                .putExtra("com.elnonex.monkey.androapp2020.extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra("com.elnonex.monkey.androapp2020.extra.KEY", "a.mp3")
                .putExtra("com.elnonex.monkey.androapp2020.extra.PATH", "/somewhere/a-1.mp3"));
        os.settle();
        assertEquals(Arrays.asList("/somewhere/a-1.mp3"), downloaded);
        AudioCacheMap other = AudioCacheMap.load(app, "other.dat", 10);
        assertTrue(other.isReady("a.mp3"));
        // Only the file name "a-1.mp3" is kept from the given path.
        assertEquals("a-1.mp3", other.getName("a.mp3"));
        assertEquals(ItemState.DOWNLOADED, other.getItemState("a.mp3"));
        assertFalse(cache().isItemCached("a.mp3"));
    }

    @Test
    public void eldestItemPastMaxItemsLosesItsFile() throws Exception {
        List<String> results = new ArrayList<>();
        // With a limit of 2 items, the listener records each eviction as uri plus its deleted
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, deleted) -> results.add(fromUri + " " + deleted));
        // The directory is created first, so the files at the paths that createPath returns can be
        // written.
        new File(map.getDirectory()).mkdirs();
        List<File> files = new ArrayList<>();
        for (String uri : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            File file = new File(map.createPath(uri));
            Files.write(file.toPath(), new byte[] {1});
            map.setPath(uri, file.getPath());
            files.add(file);
        }
        // Setting the third path evicts only "a.mp3", the first one added, and deletes its file.
        // "b.mp3" and "c.mp3" keep their files.
        assertEquals(Arrays.asList("a.mp3 true"), results);
        assertFalse(map.isCached("a.mp3"));
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists() && files.get(2).exists());
    }
}
