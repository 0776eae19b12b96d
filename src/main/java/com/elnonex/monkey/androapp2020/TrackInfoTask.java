package com.elnonex.monkey.androapp2020;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info off the main thread and hands it to the listener there. A fetch that
 * fails answers StreamInfo.empty(), so the listener always hears back unless the task is
 * cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Listener {
        void onTrackInfo(StreamInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info != null ? info : StreamInfo.empty());
        }
    }

    /**
     * A file's tags in the shape the track-info dialog shows: the song title reads
     * "Artist - Title (Album, Year)" without the parts the file lacks, the status is 1 (the file
     * could be read) and the bitrate is in kbit/s. A file with none of those four tags gives
     * StreamInfo.empty().
     */
    protected static StreamInfo readMetadata(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        String bitrate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);

        String song = artist.length() > 0 && title.length() > 0
                ? artist + " - " + title : artist + title;
        String details = album.length() > 0 && year.length() > 0
                ? album + ", " + year : album + year;
        if (details.length() > 0) {
            song = song.length() > 0 ? song + " (" + details + ")" : details;
        }
        if (song.length() == 0) {
            return StreamInfo.empty();
        }

        StreamInfo info = new StreamInfo();
        info.setSongTitle(song);
        info.status = 1;
        if (bitrate.length() > 0) {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
