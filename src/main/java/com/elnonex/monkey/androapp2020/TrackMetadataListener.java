package com.elnonex.monkey.androapp2020;

interface TrackMetadataListener {
    /**
     * info is null when the track has no metadata.
     */
    void onMetadataLoaded(TrackMetadata info);
}
