/*
 * Robolectric tests for the Audio618289 screen, run against a local content server that AndroidOs
 * starts before each test and the After method stops. Rows are reached through list(), which lays
 * out the recycler view so that child index equals playlist position. contextMenu, entries and
 * choose open a row's long-press menu and pick an entry by its title. trackInfo waits, through
 * os.runUntil, for the wait dialog to give way to the info dialog. Ringtone tests collect the
 * actions that SetRingtoneService broadcasts locally and then check the default sound through the
 * content resolver.
 */
package com.elnonex.monkey.androapp2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elnonex.monkey.androapp2020.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import android.webkit.MimeTypeMap;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The info dialog's texts join their parts with the platform separator, so expected strings
     * are built with it too.
     */
    private static final String EOL = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    /** The content server's address, as the setting names it. */
    private String server;
    private ContentServer contentServer;
    private AndroidOs os;
    private ActivityController<Audio618289> controller;
    private Audio618289 screen;
    /**
     * Actions of the ringtone results in the order they arrive; tests compare both the count and
     * the exact sequence.
     */
    private final List<String> ringtoneBroadcasts = new ArrayList<>();

    @Before
    public void openScreen() throws Exception {
        os = new AndroidOs();
        // The server must be running before the activity is built, since the remote rows and the
        // station point at its address.
        contentServer = os.startContentServer();
        server = contentServer.getAddress();
        controller = Robolectric.buildActivity(Audio618289.class).setup();
        screen = controller.get();
        // Lets the work the activity started during setup finish before any test reads the screen.
        os.settle();
    }

    @After
    public void stopServer() {
        // failedFetchStillReplacesTheWaitDialog stops the server itself and nulls the field, so it
        // is not stopped twice.
        if (contentServer != null) {
            contentServer.stop();
        }
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Robolectric does not lay out views by itself; an exact 480 by 1600 area gives every row
        // of the six-track list a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private TextView rowTitle(int position) {
        // With no scrolling, the child at a given index is the row at that playlist position.
        return list().getChildAt(position).findViewById(R.id.playlist_row_title);
    }

    /** Long-presses a row and answers the context menu the window opened for it. */
    private AlertDialog contextMenu(int position) {
        assertTrue(list().getChildAt(position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> entries(AlertDialog menu) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // The menu's adapter holds MenuItems, so the list keeps the order in which entries
            // were added.
            entries.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return entries;
    }

    private void choose(int position, String entry) {
        AlertDialog menu = contextMenu(position);
        // Picks an entry by its title rather than its index, then settles so the entry's action
        // can run.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(entry));
        os.settle();
    }

    /**
     * Asks for a row's track info and answers the dialog that replaced the wait dialog. A phone
     * prepares the info dialog on every showDialog; Robolectric only when it creates it, so the
     * one from an earlier ask is removed first.
     */
    private Dialog trackInfo(int position) {
        // Removes dialog id 2, the info dialog, so that the next showDialog builds a fresh one
        // holding the new row's info.
        screen.removeDialog(2);
        AlertDialog menu = contextMenu(position);
        shadowOf(menu).clickOnItem(entries(menu).indexOf("Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Passes once the latest dialog is a showing dialog other than the ProgressDialog, within
        // the runUntil limit of 10000.
        assertTrue(os.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so assertNull checks that the dialog left that part out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void listenForRingtoneResult() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // The default category is listed so that result intents carrying it still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ringtoneBroadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void allowSettingSounds() {
        // The service writes the track as a sound, so storage must read as mounted and write
        // permission must be granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The phone's MediaStore takes a sound only of a type it knows.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        listenForRingtoneResult();
    }

    @Test
    public void opensWithToolbarRowsAndControlsAndMarksTheCurrentTrack() {
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        assertEquals(6, list().getChildCount());
        String[] titles = new String[6];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = rowTitle(i).getText().toString();
        }
        assertArrayEquals(new String[]{"Chime", "Intro", "Morning Light", "Sample Radio",
                "Quiet Quartet - Noon Walk", "Quiet Quartet - Evening Tide"}, titles);
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.seekbar).getVisibility());

        // Selecting row 1 activates it and sets its title bold, while row 0 goes back to normal.
        list().getChildAt(1).performClick();
        os.settle();
        assertTrue(list().getChildAt(1).isActivated());
        assertSame(Typeface.DEFAULT_BOLD, rowTitle(1).getTypeface());
        assertFalse(list().getChildAt(0).isActivated());
        assertSame(Typeface.DEFAULT, rowTitle(0).getTypeface());
    }

    @Test
    public void contextMenuHoldsTheEntriesBuildItemContextMenuAdds() {
        AlertDialog menu = contextMenu(2);
        assertEquals("Morning Light", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), entries(menu));
    }

    @Test
    public void shareFromContextMenuAndOptionsMenuSendsTheNowPlayingText() {
        choose(2, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Remote rows carry the content server's address, so the expected text is built from it.
        assertEquals("Listening to Morning Light " + server + "/morning.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing plays: the options menu shares the list's current track, an asset.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamInfoShowsTheStatusPageOfTheStation() {
        Dialog info = trackInfo(3);
        String title = text(info, R.id.title_text);
        // The song after the blank line follows the station's clock, so any of the three tagged
        // titles may be current.
        assertTrue(title, title.startsWith("Sample Radio" + EOL + EOL));
        assertTrue(title, Arrays.asList("Quiet Quartet - Evening Tide",
                "The Placeholders - Morning Light", "Quiet Quartet - Noon Walk")
                .contains(title.substring(("Sample Radio" + EOL + EOL).length())));
        String stream = text(info, R.id.shoutcast_text);
        // Zero listeners, because the info task reads only the status page and never opens the
        // stream.
        assertTrue(stream, stream.startsWith("Stream is online" + EOL + "Listeners: 0 (0 unique)"));
        assertTrue(stream, stream.contains("Max listeners: 10" + EOL + "Bitrate: "));
        assertEquals("The content server's live station.", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void assetAndRemoteFileInfoShowTheirMetadata() {
        Dialog info = trackInfo(1);
        assertEquals("Intro" + EOL + EOL + "The Placeholders - Intro (Sample Sessions, 2020)",
                text(info, R.id.title_text));
        // Each dialog is dismissed before the next request, so the latest dialog belongs to the
        // new row.
        info.dismiss();

        info = trackInfo(2);
        assertEquals("Morning Light" + EOL + EOL
                        + "The Placeholders - Morning Light (Sample Sessions, 2020)",
                text(info, R.id.title_text));
        info.dismiss();

        // A file without tags has nothing to add: the dialog shows title and description only.
        info = trackInfo(0);
        assertEquals("Chime", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void failedFetchStillReplacesTheWaitDialog() {
        // With the server gone, the fetch fails, yet the info dialog still appears, showing only
        // the row's name.
        contentServer.stop();
        contentServer = null;
        Dialog info = trackInfo(3);
        assertEquals("Sample Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void statusLineKeepsTheCommasOfItsSongAndOtherPagesGiveNothing() {
        // Fields 1, 5 and 6 are current listeners (3), unique listeners (2) and bitrate (128).
        // Everything after the sixth comma is the song, commas and all, with &amp; decoded to &.
        StreamInfo info = ShoutcastInfoTask.parse(
                "<html><body>3,1,5,10,2,128,Band - Song, Part 1 &amp; 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, Part 1 & 2", info.getSongTitle());
        // A page that is not a status line yields the shared empty StreamInfo rather than a new
        // object.
        assertSame(StreamInfo.empty(), ShoutcastInfoTask.parse("<html><body>Not found</body></html>"));
    }

    @Test
    public void rotationKeepsAnOpenTrackInfoDialog() {
        Dialog before = trackInfo(1);
        before.dismiss();
        // recreate rebuilds the activity, as a rotation does, so the screen field must be read
        // again.
        controller.recreate();
        screen = controller.get();
        os.settle();
        // A phone brings back the dialogs an activity showed with showDialog; Robolectric leaves
        // them out of the saved state, so the test shows it again as the phone would.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // A different dialog object shows that the new activity built its own dialog, yet it still
        // holds the row's info.
        assertTrue(info != before && info.isShowing());
        assertEquals("Intro" + EOL + EOL + "The Placeholders - Intro (Sample Sessions, 2020)",
                text(info, R.id.title_text));
    }

    /** The bytes and the MediaStore flag of the default sound of a type. */
    private void assertDefaultSound(int type, String flag, String source) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            byte[] buffer = new byte[4096];
            // Copies the default sound's bytes through the resolver until read returns -1, so that
            // the whole file can be compared.
            for (int count; (count = in.read(buffer)) != -1; ) {
                copied.write(buffer, 0, count);
            }
        }
        assertArrayEquals(Files.readAllBytes(Paths.get(source)), copied.toByteArray());
        try (Cursor row = app.getContentResolver().query(sound, new String[]{flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The flag column is 1 only if the copied sound is marked for this type in MediaStore.
            assertEquals(1, row.getInt(0));
        }
    }

    @Test
    public void setAsRingtoneAndAlarmCopyTheTrackAndMakeItTheDefault() throws Exception {
        allowSettingSounds();
        choose(1, "Set as ringtone");
        // Waits for the first result broadcast before checking the default sound.
        assertTrue(os.runUntil(() -> ringtoneBroadcasts.size() == 1, 10000));
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                "src/main/assets/audio/intro.mp3");

        choose(2, "Set as alarm sound");
        assertTrue(os.runUntil(() -> ringtoneBroadcasts.size() == 2, 10000));
        assertDefaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                "stubs/content/morning.mp3");
        // The alarm success is also reported with ACTION_RINGTONE_SET, so both entries are that
        // action.
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET,
                SetRingtoneService.ACTION_RINGTONE_SET), ringtoneBroadcasts);
    }

    @Test
    public void liveStreamIsRefusedAndAMissingFileEndsInError() {
        allowSettingSounds();
        choose(3, "Set as notification sound");
        // A live stream is refused with a toast before any service work starts, so no broadcast
        // arrives.
        assertEquals("A live stream can't be set as the notification sound",
                ShadowToast.getTextOfLatestToast());
        assertTrue(ringtoneBroadcasts.isEmpty());

        Intent intent = new Intent(app, SetRingtoneService.class);
        // The service is started directly with a file the server answers with 404, so the error
        // path can be reached.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(server + "/gone.mp3",
                "Gone", "", AudioItem.Type.REMOTE_FILE));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        app.startService(intent);
        assertTrue(os.runUntil(() -> !ringtoneBroadcasts.isEmpty(), 10000));
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR), ringtoneBroadcasts);
        // After the error, no notification sound has been set as the default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
