/*
 * Shows the track-info dialog for an item using only its own title and description, with artist,
 * album, year and shoutcast text emptied. As a Runnable it can be posted to run later, and it
 * replaces dialog 3 with dialog 2.
 */
package com.elnonex.monkey.androapp2020;

final class Audio618289_ShowItemInfo implements Runnable {
    final Audio618289 audio;
    final AudioItem item;

    Audio618289_ShowItemInfo(Audio618289 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
