package com.elnonex.monkey.androapp2020;

/**
 * A track's tags as the track-info dialog shows them.
 */
final class TrackMetadata {
    String artist;
    String album;
    String year;
}
