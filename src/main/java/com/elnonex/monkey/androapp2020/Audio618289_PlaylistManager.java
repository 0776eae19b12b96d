/*
 * Runs playlist load, expand and save requests as queued intents on the IntentService worker
 * thread, while cancel requests are caught earlier in onStartCommand. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so static helpers can read it
 * from any ContextWrapper. Each step also announces its outcome through local broadcasts that
 * carry the filename, the playlist id or the status. The loaded or expanded playlist is kept in a
 * static field shared by every instance, so EXPAND and SAVE act on whatever the last LOAD, EXPAND
 * or setCurrentPlaylist call left there.
 */
package com.elnonex.monkey.androapp2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618289_PlaylistManager extends IntentService
{

    /**
     * Builds a LOAD intent for this service. The max age is set to 0, so loadPlaylist accepts the
     * stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.action.LOAD", null, context, Audio618289_PlaylistManager.class);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the stored playlist into a new Store and returns a Playlist only when the read
     * finished, was not cancelled or failed, and passed the age check; every other path returns
     * null. FRESH, STALE, NOT_FOUND or ERROR_LOADING is recorded on the way, but a cancelled or
     * failed store leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Assigned to the field rather than to a local, so onStartCommand and onDestroy can cancel
        // the read while it runs on the worker thread.
        this.playlistStore = new Playlist.Store();
        if(this.playlistStore != null) {
            try
            {
                // Taken before the read, so the age compares the store's timestamp with the moment
                // loading began.
                long beginTime = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if(this.playlistStore.isCancelled() || this.playlistStore.state == Playlist.Store.State.FAILED)
                    return playlist;
                long age = beginTime - this.playlistStore.timestamp;
                // A zero or negative limit turns the check off. Otherwise a timestamp in the
                // future (negative age) or one older than the limit is stale. With the one-day
                // limit of 86,400,000 ms, a store written 90,000,000 ms before loading began is
                // rejected.
                if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = new Playlist(this.playlistStore, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent makes it current
                // and broadcasts it.
                AudioService.playlistLoaded(playlist);
                return playlist;
            }
            catch(FileNotFoundException fnfe)
            {
                // A missing file is an expected outcome, so it is only recorded, with no stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } else {
            return playlist;
        }
    }

    /**
     * Reads the status last written by any instance's putStatus. The preferences file name is the
     * prefix without its trailing dot, and UNKNOWN is returned when the key has never been
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefix()
    {
        return "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new Store built from it. On success it records SAVED and
     * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // playlistStore is reused for saving, which is why onDestroy does not cancel it while
            // SAVING.
            playlistStore = new Playlist.Store(playlist);
            if(playlistStore == null)
                return;
            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field, which broadcastError and the NOT_LOADED broadcast read, in step with the
     * preference that the static helpers read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is already stored before any broadcast that
     * follows it.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    /**
     * The current status name is always attached, so receivers can tell which operation failed and
     * how. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, so they reflect the last step any instance recorded,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService needs a name for its worker thread. The status stays UNKNOWN until the first
     * request sets it.
     */
    public Audio618289_PlaylistManager()
    {
        super("Audio618289_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public void onCreate()
    {
        super.onCreate();
        // Must be set before any handler or error path broadcasts; local broadcasts stay inside
        // this app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load or expansion that is still pending or running when the service is destroyed.
     */
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == Playlist.Store.State.PENDING || playlistStore.state == Playlist.Store.State.RUNNING))
            playlistStore.state = Playlist.Store.State.CANCELLED;
        if(playlistExpander != null && (playlistExpander.state == Playlist.Builder.State.PENDING || playlistExpander.state == Playlist.Builder.State.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap within one service instance.
     */
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is recorded before validation, so status queries see the request as in
                // progress at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME");
                // One day applies only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load returns, because onStartCommand can set
                // the flag or cancel the store from the main thread while the read runs.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                if(cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist sees it.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                } else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the store ended in FAILED.
                    notLoadedIntent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else
            if("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylist = false;
                // EXPAND works on the playlist left by the last LOAD, EXPAND or setCurrentPlaylist
                // call.
                final Playlist playlist = currentPlaylist;
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each extra names a string-array resource, and the four arrays are passed to
                // addTracks together.
                int filesId = intent.getIntExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String savePlaylistFilename = intent.getStringExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename that is not empty. A missing filename
                // still sets the flag, and savePlaylist then reports ERROR_SAVING.
                if(!"".equals(savePlaylistFilename) && intent.getBooleanExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    savePlaylist = true;
                Playlist expandedPlaylist = null;
                // A cancel received before this intent ran skips building the playlist.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else
                if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // Kept in the field so a CANCEL or onDestroy can stop the build while
                        // addTracks runs.
                        playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
                        if(playlistExpander != null)
                        {
                            String files[] = resources.getStringArray(filesId);
                            String titles[] = resources.getStringArray(titlesId);
                            String descriptions[] = resources.getStringArray(descriptionsId);
                            String trackTypes[] = resources.getStringArray(trackTypesId);
                            // The new playlist takes the id, title, description, artwork, category
                            // and extras of the current one, and its tracks from the arrays.
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.category = playlist.category;
                            playlistExpander.extras = playlist.extras;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A build cancelled from the main thread ends here, and the current playlist is
                // left unchanged.
                if(playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success the order is: status EXPANDED, AudioService notified, the playlist
                // made current, PLAYLIST_EXPANDED broadcast, then the optional save, whose status
                // replaces EXPANDED.
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, savePlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }
            // SAVE writes whatever playlist is current. When there is none, savePlaylist records
            // ERROR_SAVING.
            if("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME"));
            } else {
                "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL can
     * reach work already running on the worker thread. The flag, the store state and the expander
     * are changed through volatile fields that the worker checks, and the intent is still passed
     * on to be queued.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.Store.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels any store or expander still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These are volatile because onStartCommand and onDestroy read and change them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.Store playlistStore;
    private volatile Playlist.Builder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
