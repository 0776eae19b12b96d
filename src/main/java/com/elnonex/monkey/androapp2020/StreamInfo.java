package com.elnonex.monkey.androapp2020;

/**
 * What a track-info fetch found: a SHOUTcast stream's status line, or a file's metadata put in the
 * same shape. empty() is the one answer for "nothing found", and callers compare against it by
 * identity.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /**
     * Non-zero while the stream's source is connected.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    private String songTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when no song is known.
     */
    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
