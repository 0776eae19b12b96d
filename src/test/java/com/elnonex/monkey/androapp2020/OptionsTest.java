/*
 * Drives Audio618289 through its toolbar menu, its shuffle and repeat indicator buttons and its
 * row context actions. It then checks the toasts, stored preferences, menu check states and
 * AudioService state that result. Each test opens the screen with a started content server in
 * openScreen, and the helpers settle AndroidOs after each action so the service and the playlist
 * manager have run before the asserts. The last test stops and restarts the activity and reads
 * which manager action is started again.
 */
package com.elnonex.monkey.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.elnonex.monkey.androapp2020.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The options menu, the mode buttons, the rows' transport actions and the return to the screen. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * Prefix shared by the manager's action names and by its preferences file, whose STATUS
     * decides what a restart starts.
     */
    private static final String MANAGER = "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager";

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private AndroidOs os;
    private ActivityController<Audio618289> controller;
    private Audio618289 screen;
    private AudioService service;

    @Before
    public void openScreen() throws Exception {
        os = new AndroidOs();
        server = os.startContentServer();
        controller = Robolectric.buildActivity(Audio618289.class).setup();
        screen = controller.get();
        os.settle();
        // Looked up only after settling, so the work started during setup has run first.
        service = os.service(AudioService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MenuItem option(int id) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The menu is prepared on every lookup so that check marks and action views reflect the
        // current state before they are read.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void select(int id) {
        screen.onOptionsItemSelected(option(id));
        os.settle();
    }

    private void rowAction(int group, int row) {
        // The item's id is the row position and its group id picks the action, which is all
        // onContextItemSelected is given here.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        os.settle();
    }

    private SharedPreferences modes() {
        // The modes are stored under the AudioActivity name rather than the screen's class name,
        // so the test reads that file directly.
        return app.getSharedPreferences("com.elnonex.monkey.androapp2020.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void modeButtonsToggleStoreAndTell() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Starting from off, three repeat clicks cycle through one track, all tracks and back to
        // off, each with its own toast and stored value.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes().getString("REPEAT_MODE", null));
        }

        // The menu items set the same modes on the service as the indicator buttons do.
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        select(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void refreshShowsProgressUntilExpandedAndStopStopsPlayback() {
        screen.onOptionsItemSelected(option(R.id.refresh));
        // While refresh runs the item carries an action view; after settling it is cleared and the
        // manager's status is SAVED.
        assertNotNull(option(R.id.refresh).getActionView());
        os.settle();
        assertNull(option(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio618289_PlaylistManager.getStatus(screen));

        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Row 1 with group 14 starts playback so that stop has something to stop.
        rowAction(14, 1);
        assertTrue(service.isPlaying());
        select(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void rowActionsPauseStopAndRewindOnlyTheCurrentTrack() {
        rowAction(14, 1);
        // Group 16 on row 0, which is not the playing row, leaves playback running; only the same
        // group on row 1 pauses it.
        rowAction(16, 0);
        assertTrue(service.isPlaying());
        rowAction(16, 1);
        assertTrue(service.isPaused());
        rowAction(14, 1);
        // Once group 14 has resumed it, 400 ms of main-looper time pass so that the rewind below
        // has a position to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(service.getPosition() >= 400);
        rowAction(18, 1);
        assertTrue(service.getPosition() < 100);
        rowAction(17, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void returningReRunsTheManagersLastStep() {
        controller.pause().stop();
        os.settle();
        // Cleared so that getNextStartedService returns only what the restart starts.
        shadowOf(app).clearStartedServices();
        controller.restart();
        assertEquals(MANAGER + ".action.LOAD", shadowOf(app).getNextStartedService().getAction());

        // With the stored STATUS set to EXPANDED, the same restart starts the EXPAND action
        // instead of LOAD.
        app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "EXPANDED").commit();
        controller.pause().stop();
        shadowOf(app).clearStartedServices();
        controller.restart();
        assertEquals(MANAGER + ".action.EXPAND", shadowOf(app).getNextStartedService().getAction());
    }
}
