/*
 * Runnable on an Audio618289 screen that shows a long toast saying the track info could not be
 * loaded.
 */
package com.elnonex.monkey.androapp2020;

import android.widget.Toast;

final class Audio618289_ShowTrackInfoError implements Runnable {
    final Audio618289 audio;

    Audio618289_ShowTrackInfoError(Audio618289 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
