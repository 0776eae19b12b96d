package com.elnonex.monkey.androapp2020;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a cursor (currentIndex) and the modes that move it. Built from
 * the Audio618289_track_* arrays by a Builder, or read back from its saved form by a Store.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlayMode {
        AUTOMATIC
    }

    /**
     * Why the cursor moves: the user asked (MANUAL), or the current track played to its end.
     */
    public enum AdvanceReason {
        MANUAL, END_OF_TRACK
    }

    /**
     * The folder under assets/ that holds the asset tracks; their uris are relative to it.
     */
    static final String AUDIO_FOLDER = "audio";

    public String id;
    public String title;
    public String ownerClassName;
    public String audioFolder;
    public String description;
    public String artwork;
    public String category;
    public Map<String, String> extras;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order while shuffling. null, or a size other than the items', is
     * replaced by a new order when next or previous needs one.
     */
    public List<Integer> shuffleOrder;
    /**
     * -1 when there is no current item.
     */
    public int currentIndex = -1;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayMode playMode = PlayMode.AUTOMATIC;
    public AudioService.State state = AudioService.State.Stopped;

    private Playlist() {
    }

    Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        ownerClassName = builder.ownerClassName;
        audioFolder = builder.audioFolder;
        description = builder.description;
        artwork = builder.artwork;
        category = builder.category;
        extras = builder.extras;
        items = new ArrayList<>(builder.items);
        currentIndex = items.isEmpty() ? -1 : 0;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        playMode = builder.playMode;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * The playlist a store has loaded. The stored form is complete, so the context is not read.
     */
    public Playlist(Store store, Context context) {
        Playlist p = store.playlist;
        id = p.id;
        title = p.title;
        ownerClassName = p.ownerClassName;
        audioFolder = p.audioFolder;
        description = p.description;
        artwork = p.artwork;
        category = p.category;
        extras = p.extras;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        playMode = p.playMode;
    }

    /**
     * True when the Audio618289_track_types array holds an entry that must be expanded (fetched
     * and replaced by the tracks it lists) before the playlist can be shown.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio618289_track_types)) {
            if (AudioItem.Type.valueOf(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two playlists are compared field by field. Nothing needs readying for that.
     */
    public static void prepare() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /**
     * The same playlist, possibly another instance of it (loaded, expanded or copied): same id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * A new random play order of all items.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next item in play order (the shuffle order while shuffling) and returns its
     * index. At the last item: OFF returns -1 and leaves the cursor where it is; ONE_TRACK and
     * ALL_TRACKS start again at the first. A track that ended under ONE_TRACK is played again.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous item in play order and returns its index. At the first item OFF
     * returns -1 and leaves the cursor; ONE_TRACK and ALL_TRACKS go on at the last.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * The place of an item in play order, -1 for an index that is not in the list.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Makes a playlist from the four track arrays. setTracks takes the entries as they are;
     * addTracks expands the expandable ones over the network, so it runs off the main thread and
     * can be cancelled from another thread.
     */
    public static class Builder {

        public enum Source {
            RESOURCES
        }

        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public String id;
        public String title;
        public Source source;
        public PlayMode playMode = PlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String audioFolder;
        public String description;
        public String artwork;
        public String category;
        public Map<String, String> extras;
        public volatile State state = State.PENDING;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile HttpURLConnection connection;

        /**
         * Titled after the activity (or the app when the context is not one).
         */
        public Builder(Context context) {
            this(null, context instanceof Activity
                    ? String.valueOf(((Activity) context).getTitle())
                    : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public Builder(String id, String name) {
            this.id = id;
            this.title = name;
            this.audioFolder = AUDIO_FOLDER;
        }

        /**
         * The entries as tracks, each of the kind its trackTypes entry names.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions,
                                 String[] trackTypes) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(trackTypes[i])));
            }
            return this;
        }

        /**
         * Adds the entries in order. An expandable entry (an M3U playlist) is fetched and the
         * tracks it lists are added in its place, as remote files with its description; an
         * #EXTINF line gives the title of the track after it, and relative lines are resolved
         * against the M3U's address. A failed fetch ends FAILED, a cancel ends CANCELLED; build
         * then returns null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                                 String[] trackTypes) {
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                    if (type.isExpandable()) {
                        addListedTracks(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                moveTo(State.FINISHED);
            } catch (IOException e) {
                moveTo(State.FAILED);
            } catch (RuntimeException e) {
                // The JDK's connection can throw this when cancel() disconnects it mid-fetch.
                if (!isCancelled()) {
                    throw e;
                }
            }
            return this;
        }

        private void addListedTracks(String playlistUri, String description) throws IOException {
            URL base = new URL(playlistUri);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while (!isCancelled() && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(), title, description,
                                AudioItem.Type.REMOTE_FILE));
                        title = null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Stops a running addTracks, also in the middle of a fetch.
         */
        public void cancel() {
            moveTo(State.CANCELLED);
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A cancelled builder stays cancelled. Returns whether the state changed.
         */
        private synchronized boolean moveTo(State newState) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        /**
         * null after a failed or cancelled addTracks.
         */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            return new Playlist(this);
        }
    }

    /**
     * The saved form of a playlist: a JSON object in a private file, with the time it was saved.
     * state is written from other threads to cancel a load.
     */
    public static class Store {

        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile State state = State.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. Ends FAILED when its content is not a saved playlist, and leaves a
         * cancelled store as it is.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(State.RUNNING)) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.id = optString(json, "id");
                p.title = optString(json, "title");
                p.ownerClassName = optString(json, "ownerClassName");
                p.audioFolder = optString(json, "audioFolder");
                p.description = optString(json, "description");
                p.artwork = optString(json, "artwork");
                p.category = optString(json, "category");
                JSONObject extras = json.optJSONObject("extras");
                if (extras != null) {
                    p.extras = new HashMap<>();
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        p.extras.put(key, extras.getString(key));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(o, "uri"), optString(o, "title"),
                            optString(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = optString(o, "album");
                    item.artist = optString(o, "artist");
                    item.shoutcast = optString(o, "shoutcast");
                    p.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                p.currentIndex = json.getInt("currentIndex");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playMode = PlayMode.valueOf(json.getString("playMode"));
                timestamp = json.getLong("timestamp");
                playlist = p;
                moveTo(State.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(State.FAILED);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp, replacing the file.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            Playlist p = playlist;
            JSONObject json = new JSONObject();
            try {
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("ownerClassName", p.ownerClassName);
                json.put("audioFolder", p.audioFolder);
                json.put("description", p.description);
                json.put("artwork", p.artwork);
                json.put("category", p.category);
                if (p.extras != null) {
                    json.put("extras", new JSONObject(p.extras));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("shoutcast", item.shoutcast);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                json.put("currentIndex", p.currentIndex);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("playMode", p.playMode.name());
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            moveTo(State.FINISHED);
        }

        /**
         * A cancelled store stays cancelled. Returns whether the state changed.
         */
        private synchronized boolean moveTo(State newState) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        /**
         * put leaves out null values, so an absent key reads back as null.
         */
        private static String optString(JSONObject json, String key) {
            return json.has(key) ? json.optString(key) : null;
        }
    }
}
