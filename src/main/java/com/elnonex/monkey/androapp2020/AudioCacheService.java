/*
 * Keeps one current audio cache map, known by a filename key, and drives downloads, loads, saves
 * and updates of it by starting helper services and reacting to their local broadcasts.
 * onStartCommand and the public methods start the work. A download marks the item QUEUED, starts
 * FileDownloader, counts one active download and shows a foreground notification. Saves publish
 * the cache in the static audioCaches map under its filename and pass only that name to
 * AudioCacheSaver, and loaded caches are later looked up there by name. The four inner receivers
 * turn helper results into item states and AudioCache broadcasts, and clear the in-flight markers.
 * When the last active download ends, the current cache is saved if lastUpdateTime is newer than
 * lastSaveTime, and the service leaves the foreground.
 */
package com.elnonex.monkey.androapp2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is per instance except audioCaches, which is static and so outlives any one service
 * instance.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Filename under which currentCache is known. It is empty until switchCache sets it. Receivers
     * compare broadcast filenames with it to decide whether a download belongs to the current
     * cache, and save and load requests without a filename fall back to it.
     */
    String currentKey = "";
    /**
     * The map that all item getters and setters act on. It is null after onDestroy, which is why
     * the public accessors check for null.
     */
    AudioCacheMap currentCache;
    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_MAX_ITEMS = 1024;
    /**
     * Shared by filename across instances and created lazily by putCache; getCache returns null
     * until then. ConcurrentHashMap rejects null keys and values, so putCache removes the entry
     * instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> audioCaches = null;

    /**
     * Attached to each cache this service makes current. It reports a delete outcome as a DELETED
     * broadcast, or as an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheStatusListener.StatusCallback statusListener = null;

    /**
     * Attached to the current cache. Each item state change stamps lastUpdateTime, which makes
     * isChangedSinceSave true so the next conditional save goes ahead. It then broadcasts the
     * state name and item key.
     */
    private CacheStatusListener.StatusCallback statusCallback = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemState state) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elnonex.monkey.androapp2020.extra.STATUS", state.name());
            intent.putExtra("com.elnonex.monkey.androapp2020.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Name of the save in flight. startSaving skips a second save of the same name, and saver
     * replies for any other name are ignored. It is cleared on SAVED, CANCELLED or ERROR for this
     * name.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the load in flight. startLoading skips a repeat of this name, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR replies count only for it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Compared with lastSaveTime to tell whether the cache changed since the last save. For
     * example, an update at 1000 ms and a save at 900 ms means a save is needed; a SAVED reply at
     * 1200 ms makes it unneeded again.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * URIs with a download under way. It is reset to null when it becomes empty, so isPending
     * treats null as "nothing pending" and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per foreground notification shown by download and decremented by
     * onDownloadFinished, which keeps it at zero or above.
     */
    private int activeDownloads;
    /**
     * A load waiting for the running save to end. Each saver reply for savingFilename starts it
     * and then clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * Created once and reused, so progress updates change the same builder that the foreground
     * notification was built from.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Field initializers run before this body, so deleteCallback is already set here. The status
     * callback is attached later, in onCreate.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    static int getDefaultCacheSize() {
        return DEFAULT_MAX_ITEMS;
    }

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name rather
     * than storing null.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<>();
        }
        if (audioCaches != null) {
            if (cache != null) {
                audioCaches.put(filename, cache);
            } else {
                audioCaches.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. The key for "a.cache" is "notfound_a.cache"; an
     * empty name returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        boolean result = false;
        if (prefs != null) {
            result = prefs.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * The intent carries only the filename, so the cache object is placed in the shared map under
     * that name before the saver starts. A save of the name already in savingFilename is skipped
     * until its reply arrives.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.elnonex.monkey.androapp2020.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, or when no cache has been put yet.
     */
    public static AudioCacheMap getCache(String filename) {
        return ((filename != null && filename.length() > 0 && audioCaches != null)
                ? audioCaches.get(filename) : null);
    }

    /**
     * apply() commits the flag to disk asynchronously. The in-memory preferences see it at once,
     * so isNotFound returns true right after this call.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Handles a LOADED reply marked merge-and-delete. The cache loaded under filename takes this
     * service's callbacks, calls mergeFrom with the current cache as its argument, and becomes the
     * current cache under currentKey. The loaded file is then deleted, the name is flagged
     * not-found and its map entry is dropped. The method returns false when the name is empty,
     * equals currentKey, or has no cache registered.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentKey)) {
            return false;
        }

        AudioCacheMap cache = getCache(filename);
        if (cache != null) {
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;
            if (cache != currentCache && currentCache != null) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
            // If currentKey is still empty, putCache ignores this call, so the merged cache is
            // held only in currentCache.
            putCache(currentKey, currentCache);
            // getFileStreamPath resolves the name inside the app's private files directory, where
            // the merged cache file is expected.
            File cacheFile = getFileStreamPath(filename);
            String cachePath = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        // the outcome of removing the merged cache file is not used
                    }
                }).execute(cachePath);
            }
            // Marking the name lets isNotFound report true for a cache file that has just been
            // merged away.
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && audioCaches != null) {
                audioCaches.remove(filename);
            }
            return true;
        }

        return false;
    }

    /**
     * Saves under currentKey. With an empty key, startSaving does nothing.
     */
    private void saveCurrentIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentKey, currentCache);
        }
    }

    /**
     * Sent by download when the file for a URI is already present, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so equal timestamps count as saved.
     */
    private boolean isChangedSinceSave() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * The "audio_cache" id matches the channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Resetting to null on empty matches the null checks in isPending and the lazy creation in
     * addPendingDownload.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The count is clamped at zero because finish calls can outnumber counted starts, for example
     * when a URI was added to pending from a DOWNLOADING broadcast. With two downloads the count
     * goes 2, then 1, and the notification stays. At 0 the cache is saved if it changed and
     * stopForeground(true) removes the notification.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A backslash is used only when there is no slash. For example, "a/b\\c.mp3" yields
     * "b\\c.mp3", "x.mp3" is returned unchanged, and null yields "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * ArraySet ignores a URI that is already present.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Always saves the current cache, and publishes it under the given name even when that name
     * differs from currentKey.
     */
    final void startSave(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Every call counts one active download. All calls use the same notification id, so there is a
     * single notification that later calls replace.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater. Nothing
     * is started if any of the three strings is null or empty. The source extras are copied first
     * so AUTOPLAY and AUTOPLAY_INTENT travel along; the three extras put afterwards override any
     * keys of the same name. Replies arrive at AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String filename, String fromUri, String toPath, Intent srcIntent) {
        if (filename == null || filename.isEmpty()
                || fromUri == null || fromUri.isEmpty()
                || toPath == null || toPath.isEmpty()) {
            return;
        }

        Intent intent = new Intent("com.elnonex.monkey.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);

        if (srcIntent != null) {
            intent.putExtras(srcIntent.getExtras());
        }

        intent.putExtra("com.elnonex.monkey.androapp2020.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.KEY", fromUri);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.PATH", toPath);

        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Per-instance setup: the notification channel, a fresh cache if needed, and the four
        // local receivers, each registered at most once thanks to its null guard.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. IMPORTANCE_LOW posts the download
        // notification without sound.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures the status callback is attached to a map owned by this service. Changes made
        // before this line do not stamp lastUpdateTime.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusCallback = statusCallback;

        // Covers every downloader outcome that FileDownloaderReceiver handles: start, progress,
        // finish, cancel and error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnonex.monkey.androapp2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elnonex.monkey.androapp2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elnonex.monkey.androapp2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared here so no stale name blocks the first save of this instance.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnonex.monkey.androapp2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elnonex.monkey.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elnonex.monkey.androapp2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elnonex.monkey.androapp2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared here so no stale name blocks the first load of this instance.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnonex.monkey.androapp2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elnonex.monkey.androapp2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elnonex.monkey.androapp2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no broadcast touches the cache while it is torn down.
     * Clearing savingFilename before saveCurrentIfChanged means the duplicate-save check cannot
     * skip this last save. Because the save publishes the cache in the static map, it outlives the
     * null assignment below. The callbacks are then detached so that cache no longer calls into
     * this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches by action; START and SET_ITEM do nothing here. START_NOT_STICKY keeps the system
     * from restarting the service with a null intent after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elnonex.monkey.androapp2020.AudioCache.action.START")) {
        } else if (action.equals("com.elnonex.monkey.androapp2020.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
            // A request without a filename falls back to currentKey. If both are empty, the save
            // or load that follows does nothing.
            if ((filename == null || filename.length() == 0)
                    && (currentKey != null && currentKey.length() > 0)) {
                filename = currentKey;
            }

            // ONLY_IF_CHANGED set to true skips the save when lastUpdateTime is not newer than
            // lastSaveTime. When the extra is absent or false, the save always goes ahead.
            if (!intent.getBooleanExtra("com.elnonex.monkey.androapp2020.extra.ONLY_IF_CHANGED", false)
                    || isChangedSinceSave()) {
                startSave(filename);
            }
        } else if (action.equals("com.elnonex.monkey.androapp2020.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentKey != null && currentKey.length() > 0)) {
                filename = currentKey;
            }
            startLoading(filename);
        } else if (action.equals("com.elnonex.monkey.androapp2020.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elnonex.monkey.androapp2020.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elnonex.monkey.androapp2020.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elnonex.monkey.androapp2020.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI");

            deleteItem(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * If no cache is registered under filename, an empty map is made current, registered and
     * loaded. When the loader reports LOADED for this name, which is now currentKey, the receiver
     * calls this method again with merge true, and the else branch adopts whatever cache is then
     * registered under the name.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusCallback = statusCallback;
            putCache(filename, currentCache);
            startLoading(filename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;
            // When merging, the cache being switched to calls mergeFrom with the previous current
            // cache as its argument before it takes over.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentKey = filename;
    }

    /**
     * Returns true when the URI is already pending, a download was started, or the file is already
     * cached. It returns false for a null or empty URI, no current cache, or no connectivity. A
     * cached entry whose file has gone missing on disk is downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }

        if (currentCache != null && uri != null && uri.length() > 0) {
            if (overwrite || !currentCache.isCached(uri) || !(new File(currentCache.getPath(uri))).exists()) {
                if (ConnectivityChecker.isAvailable()) {
                    currentCache.setState(uri, CacheItem.ItemState.QUEUED);

                    final Intent intent = new Intent(this, FileDownloader.class);
                    // mkdirs creates the directory the downloader will write into. Its result is
                    // not checked.
                    File dir = new File(currentCache.getDirectory());
                    dir.mkdirs();

                    // A new path is assigned for each download and stored before being read back
                    // into the intent.
                    currentCache.setPath(uri, currentCache.createPath(uri));

                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", uri);
                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH", currentCache.getPath(uri));
                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.AUDIO_CACHE_FILENAME", currentKey);
                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The overwrite decision is made above; the downloader is always told false.
                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.elnonex.monkey.androapp2020.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);

                    // Local broadcasts are delivered later on the main thread, so the URI is
                    // already in pendingDownloads when the downloader's first broadcast is handled
                    // here.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    addPendingDownload(uri);

                    return true;
                }
            } else {
                // Nothing is downloaded or counted in this branch. The item is marked READY and
                // its existing path is announced.
                currentCache.setState(uri, CacheItem.ItemState.READY);

                String path = currentCache.getPath(uri);
                broadcastAlreadyInCache(uri, path);

                return true;
            }
        }

        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * The path of a file of that name in the cache directory.
     */
    public final String getCachePath(String fileName) {
        // With no current cache the directory is the empty string, and java.io.File then resolves
        // the name against the system default directory, so "a.mp3" becomes "/a.mp3" on Android.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Returns true whenever the URI is cached, even if the path is empty or the delete later
     * fails; the outcome arrives as a DELETED or ERROR broadcast. The file is deleted in the
     * background. If the file is already gone, the flag and state are reset at once without a
     * broadcast.
     */
    public final boolean deleteItem(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0 && currentCache.isCached(uri)) {
            final String path = currentCache.getPath(uri);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                // Runs in the delete callback, so it acts on whichever cache is
                                // current when the delete finishes.
                                currentCache.setFlag(uri, false);
                                currentCache.setState(uri, CacheItem.ItemState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                } else {
                    currentCache.setFlag(uri, false);
                    currentCache.setState(uri, CacheItem.ItemState.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * An empty name, or the name already loading, is skipped. A matching pendingLoadFilename is
     * cleared so a later save reply does not start the same load again.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * These item accessors delegate to the current cache and do nothing, or return an empty value,
     * after onDestroy has nulled it.
     */
    public final void setItemValue(String uri, int value) {
        if (currentCache != null) {
            currentCache.setValue(uri, value);
        }
    }

    public final void setItemValueAndState(String uri, int value, CacheItem.ItemState state) {
        if (currentCache != null) {
            currentCache.setValueAndState(uri, value, state);
        }
    }

    public final void setItemFlag(String uri, boolean value) {
        if (currentCache != null) {
            currentCache.setFlag(uri, value);
        }
    }

    public final void setItemState(String uri, CacheItem.ItemState state) {
        if (currentCache != null) {
            currentCache.setState(uri, state);
        }
    }

    public final CacheItem getCacheItem(String uri) {
        // Returns CacheItem.empty() rather than null when there is no cache.
        return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
    }

    public final boolean isItemReady(String uri) {
        return (currentCache != null) ? currentCache.isReady(uri) : false;
    }

    public final boolean isItemCached(String uri) {
        return (currentCache != null) ? currentCache.isCached(uri) : false;
    }

    public final String getItemPath(String uri) {
        return (currentCache != null) ? currentCache.getPath(uri) : "";
    }

    public final String getItemName(String uri) {
        return (currentCache != null) ? currentCache.getName(uri) : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but has no ERROR_MESSAGE and sends an
     * empty FILE, so listeners tell the two apart by those extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elnonex.monkey.androapp2020.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Translates FileDownloader broadcasts into item states and AudioCache broadcasts. A broadcast
     * counts for the current cache when its filename is currentKey or the current cache reports
     * the URI ready. For example, a download started under "a" that finishes after a switch to "b"
     * updates "b" only if "b" holds the URI as ready, and it is always recorded in "a" through the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.AUDIO_CACHE_FILENAME");
            final boolean fForCurrentFile = filename != null && filename.equals(currentKey);

            if ("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (fForCurrentFile || currentCache.isReady(uri))) {
                    String path = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH");

                    currentCache.setState(uri, CacheItem.ItemState.DOWNLOADING);
                    // The URI is added to pending even if this instance did not start the
                    // download; activeDownloads is not incremented for it here.
                    addPendingDownload(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (fForCurrentFile || currentCache.isReady(uri)) {
                        String path = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH");

                        // The state change fires statusCallback, which marks the cache as changed
                        // and broadcasts STATUS_CHANGE.
                        currentCache.setFlag(uri, true);
                        currentCache.setState(uri, CacheItem.ItemState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // send throws CanceledException once the pending intent has
                                    // been cancelled; autoplay is then skipped.
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before removePendingDownload, because removal makes isPending false
                        // for this URI.
                        boolean fNeedsToFinish = fForCurrentFile || isPending(uri);
                        removePendingDownload(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (fNeedsToFinish) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }

                    // downloads for another cache file are recorded by the updater
                    if (!fForCurrentFile) {
                        String path = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH");
                        // If the current cache took the item above, the URI is no longer pending,
                        // so the updater's SAVED reply hits the early return in
                        // AudioCacheUpdaterReceiver. Otherwise that reply does the autoplay,
                        // announcement and finish.
                        startUpdater(filename, uri, path, intent);
                    }
                }
            } else if ("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (fForCurrentFile || currentCache.isReady(uri))) {
                    // setProgress takes ints, so the long byte counts are narrowed and values
                    // above 2,147,483,647 wrap.
                    long bytesRead = intent.getLongExtra("com.elnonex.monkey.androapp2020.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.elnonex.monkey.androapp2020.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.TO_PATH");
                    String fileName = (path != null) ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) bytesTotal, (int) bytesRead, false)
                            .build();
                    // This uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI");

                if (uri != null && uri.length() > 0
                        && (fForCurrentFile || currentCache.isReady(uri))) {
                    // Marks the item CANCELLED. The download counts as finished only when it
                    // belongs to the current file or is pending.
                    currentCache.setState(uri, CacheItem.ItemState.CANCELLED);

                    if (fForCurrentFile || isPending(uri)) {
                        removePendingDownload(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                } else if (isPending(uri)) {
                    // A download for another cache file that the current one does not hold ends too.
                    removePendingDownload(uri);
                    AudioCacheService.this.onDownloadFinished();
                }
            } else if ("com.elnonex.monkey.androapp2020.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (fForCurrentFile || currentCache.isReady(uri))) {
                    currentCache.setState(uri, CacheItem.ItemState.ERROR);

                    String errorMessage = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.ERROR_MESSAGE");
                    // A non-empty message is sent with the URI as FILE; otherwise the generic
                    // error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elnonex.monkey.androapp2020.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.elnonex.monkey.androapp2020.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (fForCurrentFile || isPending(uri)) {
                        removePendingDownload(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                } else if (isPending(uri)) {
                    removePendingDownload(uri);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
        }
    }

    /**
     * Results for a merge-and-delete load go to mergeCache; other LOADED results matter only when
     * the name is still currentKey, and otherwise nothing changes, loadingFilename included.
     * Not-found with the merge flag records the name; error with the flag does nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnonex.monkey.androapp2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean fMergeAndDelete = intent.getBooleanExtra("com.elnonex.monkey.androapp2020.extra.MERGE_AND_DELETE", false);
                    if (fMergeAndDelete) {
                        if (mergeCache(filename)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        // Adopts the loaded cache registered under this name and merges the
                        // previously current cache into it.
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        // Stamping the time makes the loaded or merged cache count as changed, so
                        // the next conditional save writes it.
                        lastUpdateTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.elnonex.monkey.androapp2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.elnonex.monkey.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
                boolean fMergeAndDelete = intent.getBooleanExtra("com.elnonex.monkey.androapp2020.extra.MERGE_AND_DELETE", false);
                if (fMergeAndDelete) {
                    // Records the name so isNotFound reports true for it.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.elnonex.monkey.androapp2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
                boolean fMergeAndDelete = intent.getBooleanExtra("com.elnonex.monkey.androapp2020.extra.MERGE_AND_DELETE", false);
                if (fMergeAndDelete) {
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Only replies for savingFilename count. Each of the three outcomes clears savingFilename and
     * starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnonex.monkey.androapp2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken when the reply arrives, not when the save began.
                    lastSaveTime = System.currentTimeMillis();

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.elnonex.monkey.androapp2020.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.elnonex.monkey.androapp2020.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(cacheIntent);

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.elnonex.monkey.androapp2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.elnonex.monkey.androapp2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies to startUpdater. A SAVED reply for a pending URI is where a download
     * finished under another cache file is announced and its slot freed. A URI that is not pending
     * is only announced, unless the current cache already holds it as ready. CANCELLED and ERROR
     * only free the slot of a pending URI, without broadcasting.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnonex.monkey.androapp2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.PATH");

                    // The current cache took a download that it already held when it ended, and
                    // played and announced it then.
                    if (!isPending(fromUri) && currentCache.isReady(fromUri)) {
                        return;
                    }

                    if (intent.getBooleanExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A URI is still pending here when FileDownloaderReceiver left it in place
                    // because the current cache did not take the item.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.elnonex.monkey.androapp2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            } else if ("com.elnonex.monkey.androapp2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

}
