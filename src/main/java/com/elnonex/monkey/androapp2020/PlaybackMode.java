package com.elnonex.monkey.androapp2020;

/**
 * How the player gets its audio. Tracks are streamed from their source.
 */
public enum PlaybackMode {
    STREAM
}
