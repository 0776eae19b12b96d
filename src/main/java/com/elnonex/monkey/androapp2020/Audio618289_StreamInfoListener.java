/*
 * Passes stream info for an item to Audio618289.showTrackInfo. On error code -1 or -3 it stores
 * the failing URI in lastFailedUri, and it ignores any other code.
 */
package com.elnonex.monkey.androapp2020;

final class Audio618289_StreamInfoListener implements StreamInfoRequest.Listener {
    final Audio618289 audio;
    final AudioItem item;

    Audio618289_StreamInfoListener(Audio618289 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastFailedUri = uri;
        }
    }
}
