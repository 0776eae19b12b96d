/*
 * Plays the tracks of Audio618289's expanded playlist through AudioService by tapping rows,
 * pressing the transport buttons, dragging the seek bar and choosing downloads. It checks both the
 * service state and what the screen shows. Time advances only on the main looper through elapse,
 * so track ends, the paused time blink and the repeat modes play out at known points. Settle runs
 * the remaining work after each step. Failures are injected through ShadowMediaPlayer, both when a
 * data source is opened and while a track plays.
 */
package com.elnonex.monkey.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnonex.monkey.androapp2020.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The player service as the playlist screen drives it. Rows after expansion: 0 Chime (asset,
 * 500 ms), 1 Intro (asset, 1004 ms), 2 Morning Light (remote), 3 Sample Radio (live),
 * 4 and 5 (remote, from the M3U, 1004 ms each).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ContentServer server;
    private AndroidOs os;
    private Audio618289 screen;
    private AudioService service;

    @Before
    public void openScreen() throws Exception {
        os = new AndroidOs();
        server = os.startContentServer();
        screen = Robolectric.buildActivity(Audio618289.class).setup().get();
        os.settle();
        service = os.service(AudioService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void tapRow(int position) {
        // Delegates to the static form, which takes the screen and AndroidOs as arguments and so
        // needs none of this instance's fields.
        tapRow(screen, os, position);
    }

    /** Taps a row of the screen's list, laid out on a phone's screen, and lets the system run. */
    static void tapRow(Audio618289 screen, AndroidOs os, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView only has child views after measure and layout; 1600 pixels of height
        // leaves room for all six rows, so with no scrolling the child index equals the row
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertTrue(list.getChildAt(position).performClick());
        os.settle();
    }

    private void click(int id) {
        assertTrue(screen.findViewById(id).performClick());
        os.settle();
    }

    /** Lets time pass on the main thread, where the player, the blinker and the screen run. */
    private void elapse(long millis) {
        // idleFor moves the main looper's clock forward and runs the messages that fall due, so
        // delayed playback and blink steps happen in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        os.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks that the service and the screen agree: the index and title in the service, the same
     * title in track_title, and the pause button shown in place of play.
     */
    private void assertPlaying(int index, String title) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void rowTapPlaysThatTrack() {
        tapRow(1);
        assertPlaying(1, "Intro");
        assertEquals(1004, service.getDuration());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(1);
        elapse(300);
        click(R.id.pause);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        // At least 300 ms have played, since the pause comes after the 300 ms elapse.
        assertTrue(pausedAt >= 300);
        assertTrue(shown(R.id.play));
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks in 500 ms steps: hidden after the first step,
        // shown after the second, hidden after the third.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertPlaying(1, "Intro");
        // Resuming continues from the paused position rather than from the start, and the time
        // view is shown again and stays shown.
        assertTrue(service.getPosition() >= pausedAt);
        assertEquals(View.VISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousMoveTheService() {
        tapRow(0);
        // Next and previous move one row at a time: from 0 to 1 to 2, then back twice to 0.
        click(R.id.next);
        assertPlaying(1, "Intro");
        click(R.id.next);
        assertPlaying(2, "Morning Light");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0, "Chime");
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        // From off, one click sets repeat to one track.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(0);
        // Chime is 500 ms long, so 550 ms passes its end; repeat-one restarts it, leaving it under
        // 250 ms in and still at row 0.
        elapse(550);
        assertPlaying(0, "Chime");
        assertTrue(service.getPosition() < 250);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Row 5 is the last row and is 1004 ms long, so after 1050 ms repeat-all wraps to row 0.
        tapRow(5);
        elapse(1050);
        assertPlaying(0, "Chime");

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // With repeat off, row 4 ends into row 5, and row 5's end stops the service at index 5,
        // with the play button back and the time reset to 0:00.
        tapRow(4);
        elapse(1050);
        assertPlaying(5, "Quiet Quartet - Evening Tide");
        elapse(1050);
        assertTrue(service.isStopped());
        assertEquals(5, service.getPlaylist().getCurrentIndex());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarDragSeeks() {
        // Row 3 is the live entry, and the test expects its seek bar maximum to be 30000.
        tapRow(3);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would, moving to 12000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        os.settle();
        assertEquals(12000, service.getPosition());
        assertEquals(12000, seekBar.getProgress());
        // 12000 ms shows as 0:12; the formatter also handles hours, since 3665000 ms is 1 h 1 min
        // 5 s, shown as 1:01:05.
        assertEquals("0:12", text(R.id.time_current));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }

    @Test
    public void failingTrackSendsErrorAndTheScreenShowsIt() {
        // Holds the shadow of the most recently created player, which after row 4 is tapped is the
        // one playing it.
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        // Opening row 2's address now throws, so playback fails before it starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.getAddress() + "/morning.mp3"),
                new IOException("connection refused"));
        tapRow(2);
        assertTrue(service.isStopped());
        // A single failed open counts as one error on the service.
        assertEquals(1, service.errorCount);
        assertEquals("Could not play Morning Light", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // A decoder error while playing ends the same way.
        tapRow(4);
        assertPlaying(4, "Quiet Quartet - Noon Walk");
        // Calls the player's error listener as a decoder failure would, and the service must then
        // stop and show the failure just as it did for row 2.
        created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        os.settle();
        assertTrue(service.isStopped());
        assertEquals("Could not play Quiet Quartet - Noon Walk", text(R.id.track_title));
    }

    private void downloadAndPlay(int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        // Sends the row's context action with group 11, with the row position carried as the item
        // id.
        item.setGroupId(11);
        assertTrue(screen.onContextItemSelected(item));
        // The download and its auto-play take more than one settle, so the test polls for playback
        // up to the limit and then settles the rest.
        assertTrue(os.runUntil(service::isPlaying, 10000));
        os.settle();
    }

    @Test
    public void downloadAutoPlaysItsTrack() {
        downloadAndPlay(2);
        assertPlaying(2, "Morning Light");
    }

    @Test
    public void downloadAutoPlayLoadsItsPlaylistFirst() {
        Playlist other = new Playlist.Builder("other", "Other")
                .setTracks(new String[]{"chime.wav"}, new String[]{"Other chime"},
                        new String[]{""}, new String[]{"ASSET"}).build();
        // The service starts on a different playlist, so the download's auto-play has to load the
        // saved one first.
        service.setPlaylist(other);
        downloadAndPlay(5);
        assertFalse(service.getPlaylist().isSameAs(other));
        assertPlaying(5, "Quiet Quartet - Evening Tide");

        // With the saved playlist gone, the load fails, the screen expands it again and the
        // expanded playlist plays.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
        // Back on the other playlist and with the saved file deleted, the next download cannot
        // load it and has to go through expansion.
        service.setPlaylist(other);
        // delete returns false if the file was absent, so this also checks that the earlier run
        // saved it.
        assertTrue(screen.getFileStreamPath("Audio618289_playlist.json").delete());
        downloadAndPlay(4);
        assertPlaying(4, "Quiet Quartet - Noon Walk");
    }
}
