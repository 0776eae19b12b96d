/*
 * Fills the Audio618289 track-info fields when a track's metadata finishes loading, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the metadata, or are set to empty strings when it is null.
 */
package com.elnonex.monkey.androapp2020;

final class Audio618289_MetadataListener implements TrackMetadataListener {
    final Audio618289 audio;
    final AudioItem item;

    Audio618289_MetadataListener(Audio618289 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
