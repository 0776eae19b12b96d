package com.elnonex.monkey.androapp2020;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, read from its default preferences.
 */
public final class PodcastPreferences {
    static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored PlaybackMode name, STREAM when none is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
