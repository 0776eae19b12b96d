/*
 * Shows one audio playlist as a list with transport, shuffle and repeat controls, and drives a
 * bound playback service and a bound audio cache service from it. The playlist is either built
 * from resource arrays in onCreate or loaded, expanded and saved through a playlist manager
 * service. That service's local broadcasts reach PlaylistManagerReceiver, which installs the
 * playlist, aligns it with the service's copy and redraws the list. Clicks and context-menu
 * choices become service intents, and playback broadcasts update the seek bar, times and title.
 * onStart binds and registers, and onStop unbinds, unregisters and saves, so most methods tolerate
 * a null service or playlist.
 */
package com.elnonex.monkey.androapp2020;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio618289 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Position of this class's name within the activity_000_classes resource array, worked out
     * once in onCreate. It stays -1 when no entry matches, and it is passed to
     * ActivityNames.getTitle to build the fallback share text.
     */
    int activityClassIndex = -1;
    /**
     * Ringtone request carried across the permission dialogs: 1 means ringtone, 2 notification, 3
     * alarm, and -1 means no request is pending. It is set before any dialog opens because the
     * dialog callbacks, onActivityResult and onRequestPermissionsResult read it after the starting
     * method has returned.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track chosen for the pending ringtone request, paired with
     * pendingRequestCode. Both are reset to -1 together when the request finishes, is refused or
     * is cancelled.
     */
    private int pendingRingtoneItem = -1;

    private static final String sActivityStyle = "material";
    private static boolean isReady = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the material style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Playback service taken from the binder in playerConnection. It is null until the first
     * connection and again after onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio618289.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The activity's own list of tracks. After the playback service connects it can become the
     * very same object the service holds, and then changes made here to the current index or modes
     * are seen by the service too.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * One Toast reused by showToast, so a new status message replaces the text of the one already
     * showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and time texts. onCreate replaces this starting value through
     * applyThemeColors, and onToolbarSwatchReady may replace it again.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True between onServiceConnected and onStop or a disconnect; it guards unbindService so that
     * call is only made on a live binding.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart does not start a second binding
     * while the first connection is still pending.
     */
    private boolean serviceBinding = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and filled in
     * onPrepareDialog each time the dialog is shown; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, it
     * is saved across recreation, and onCreate uses it to choose a zero maximum playlist age.
     */
    boolean showingTrackInfo;

    /**
     * Bound cache service, null until cacheConnection connects. Several context-menu actions call
     * it directly when present and fall back to starting it with an intent when absent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is absent, so it can
     * be saved, restored and compared against the no_track placeholder.
     */
    private String statusText;
    /**
     * Toolbar swatch colour last applied to the background of the controls; white swatches are
     * skipped and leave it unchanged.
     */
    private int toolbarColor;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Feature switches for the context menu and the share action. buildItemContextMenu adds an
     * entry only when its switch is on, and onContextItemSelected checks the switch again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist comes through the playlist manager service (load, expand, save)
     * rather than from resource arrays. It decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item, or null before the options menu is created or when the menu was built
     * without it. startRefreshProgress and stopRefreshProgress swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested while refreshItem was still null;
     * onCreateOptionsMenu starts the spinner once the item exists. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blinks the current-time text while playback is paused. It is created in the constructor and
     * driven by startBlinkingText and resetBlinkingText.
     */
    private Blinker blinker;
    private boolean blinkVisible = false;
    /**
     * Handler of the thread that creates the activity. Task callbacks post to it, so the dialog
     * work in showTrackInfo and onPrepareDialog runs there.
     */
    private final Handler handler = new Handler();
    /**
     * The running cache reconciliation, if any. startCacheSync cancels it before starting a new
     * one, and onStop cancels it.
     */
    private Audio618289.CacheSyncTask cacheSyncTask;
    /**
     * Refreshes the seek bar and current time, then reposts itself after 1000 ms while the service
     * reports playing; it is built in the constructor.
     */
    private Runnable progressUpdater;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is played
     * once, by whichever of onServiceConnected and refreshPlaylistView first has both a playlist
     * and a service, and is then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true and no autoplay index is set, track 0 starts under the same conditions as
     * autoPlayTrackIndex; onCreate sets it false.
     */
    private boolean autoPlayFirst;

    /**
     * Contents of the track-info dialog, held in fields so onPrepareDialog can fill the views and
     * onSaveInstanceState can keep them across recreation. trackInfoScrollY is the description's
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched behind the progress dialog; non-null means a fetch
     * is in flight. onSaveInstanceState stores it so onCreate knows a fetch was interrupted.
     */
    AudioItem trackInfoItem;

    /**
     * Starts the playlist manager's LOAD action for the saved playlist file, passing time as the
     * maximum age in milliseconds. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
     * playlist from resources instead.
     */
    private void loadPlaylist(long time) {
        Intent intent = new Intent("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.action.LOAD",
                null, this, Audio618289_PlaylistManager.class);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME", "Audio618289_playlist.json");
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
        startService(intent);
    }

    /**
     * Builds the listening_to share text for one item. With a title, the non-empty album, artist
     * and shoutcast values follow in parentheses in that order, joined by commas; a remote item
     * also gets its uri appended after a space. Example: title Song, album A, no artist and
     * shoutcast S give Song (A, S). Without a title the uri alone is used, and a null item formats
     * an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null
                && audioItem.title != null && audioItem.title.length() > 0) {
            text = audioItem.title;

            String album = audioItem.album;
            String artist = audioItem.artist;
            String shoutcast = audioItem.shoutcast;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
            if (hasAlbum || hasArtist || hasShoutcast) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasShoutcast) {
                        text += ", " + shoutcast;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasShoutcast) {
                        text += ", " + shoutcast;
                    }
                } else if (hasShoutcast) {
                    text += shoutcast;
                }
                text += ")";
            }
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            }
        } else if (audioItem != null
                && audioItem.uri != null && audioItem.uri.length() > 0) {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a ringtone, reached once writing settings is allowed; okCode 1, 2 or
     * 3 selects ringtone, notification or alarm. If the permission is already granted it acts at
     * once. Otherwise it asks the system, first showing an explanation dialog when a rationale is
     * due, and the grant arrives in onRequestPermissionsResult with okCode as the request code.
     */
    private void requestStoragePermission(int okCode, int item) {
        // Stored before any dialog so the asynchronous callbacks can find the request; the granted
        // branch below clears both fields again after acting.
        pendingRequestCode = okCode;
        pendingRingtoneItem = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode rather than okCode because this
                                        // listener runs after the method has returned.
                                        ActivityCompat.requestPermissions(
                                                Audio618289.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel and any other button drop the pending request and set
                                    // nothing.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        okCode);
            }
        } else {
            // Permission already held: okCode is mapped to its RingtoneManager type and the sound
            // is set now. An unknown code does nothing but still clears the pending request.
            switch (okCode) {
                case 1: {
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneItem = -1;
        }
    }

    /**
     * Callback target for the track-info tasks. It first clears infoTask and trackInfoItem, so a
     * later save of instance state no longer records a fetch in flight. Then, on the handler, it
     * closes the progress dialog, stores the dialog fields and opens the info dialog. When
     * audioInfo is null or the shared empty value, only the item's title and description are
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo audioInfo) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removing rather than dismissing dialog 3 discards it, so the next info
                    // request builds a fresh progress dialog.
                    removeDialog(3);

                    trackInfoScrollY = 0;

                    String shoutcastText;
                    // Compared by reference with StreamInfo.empty(), the value the no-data paths
                    // pass in.
                    if (audioInfo != null && audioInfo != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");

                        // When the stream reports a current song, it goes under the item title,
                        // separated by a blank line.
                        if (audioInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + audioInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status line reads online when status is non-zero and is followed by
                        // lines for listener counts, peak, maximum and bitrate.
                        shoutcastText =
                                getString(audioInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                        + eol
                                        + getString(R.string.metadata_current_listeners,
                                        audioInfo.currentListeners, audioInfo.uniqueListeners)
                                        + eol
                                        + getString(R.string.metadata_peak_listeners, audioInfo.peakListeners)
                                        + eol
                                        + getString(R.string.metadata_max_listeners, audioInfo.maxListeners)
                                        + eol
                                        + getString(R.string.metadata_bitrate, audioInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;

                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;

                    // Only title, stream data and description come from here, so onPrepareDialog
                    // hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that gave no data is not queried again.
                    if (item.type.isLiveStream() && shoutcastText.length() == 0 && isNewFailedUri(item.uri)) {
                        // Kept in instance state under the LastBad7Html key. Only the most recent
                        // failing URI is remembered, so a failure on another stream replaces it
                        // and the earlier stream will be queried again.
                        lastFailedUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current drawable and takes activeColor;
     * SEQUENTIAL and any other mode reset the drawable and take inactiveColor. A null view, as
     * when the controls are absent, does nothing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
     * the indicator and the PLAYLIST_MODE preference. It then shows status if that is non-empty;
     * menu paths pass null and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling here first lets the service copy below reuse this order.
            if (shuffleMode== Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceplaylist = audioService != null ? audioService.getPlaylist() : null;
        if (serviceplaylist != null) {
            serviceplaylist.shuffleMode = shuffleMode;
            if (shuffleMode== Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                // The service copies the activity's shuffle order when both lists have the same
                // length or the service list is empty, so both walk the tracks in the same order;
                // otherwise the service shuffles on its own. Example: 10 activity items against 10
                // service items copy the order, while 10 against 12 reshuffle.
                if (playlist != null
                        && playlist.shuffleOrder != null
                        && (serviceplaylist.items == null
                        || serviceplaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == serviceplaylist.items.size())) {
                    // A new list, so a later reshuffle of either playlist does not change the
                    // other's order.
                    serviceplaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffled = true;
                }
                if (!shuffled) {
                    serviceplaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name so loadShuffleMode can rebuild it with valueOf; commit
                // writes synchronously before the method goes on.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Chooses the icon and tint for the repeat indicator. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain repeat icon, both ending in activeColor. OFF and anything else show the
     * plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatMenuIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMenuIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatMenuIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatMenuIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatMenuIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatMenuIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatMenuIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatMenuIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatMenuIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatMenuIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatMenuIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the activity playlist's
     * field. It then updates the indicator, stores the enum name under REPEAT_MODE and shows
     * status if that is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Shows an OK/Cancel alert. The same click listener serves both buttons and tells them apart
     * by its which argument; back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when the service is playing and its playlist is this screen's;
     * otherwise the play button shows. Example: when the service plays another screen's playlist,
     * play stays visible here. The button views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean set = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (set) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (set) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is made once with empty text and then given
     * new text for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colours. WHITE means no swatch colour was found, so activeColor becomes
     * the text colour readable on the toolbar theme's foreground, or keeps its old value if that
     * theme attribute is absent. Any other colour is used directly. inactiveColor starts equal to
     * activeColor and is then derived from the toolbar foreground and activeColor when the theme
     * exists.
     */
    private void applyThemeColors(int color) {
        if (color == Color.WHITE) {
            int currentToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (currentToolbarTheme != 0) {
                int fgColor = ThemeUtils.getForegroundColor(this, currentToolbarTheme);
                int textColor = ThemeUtils.getTextColor(fgColor);
                activeColor = textColor;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int currentToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (currentToolbarTheme != 0) {
            int fgColor = ThemeUtils.getForegroundColor(this, currentToolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(fgColor, activeColor);
        }

        // Transport buttons and time texts take activeColor. Shuffle and repeat start in
        // inactiveColor until their indicator updates set the tint for the current mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and telephony when the type is TYPE_RINGTONE. Each failed check shows a long
     * toast and stops. Otherwise the item, audio folder and type go to SetRingtoneService, whose
     * RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver. type must be one of the three
     * types getRingtoneTypeName accepts.
     */
    private void setAsRingtone(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone radio may still take notification and alarm sounds;
                    // only the ringtone type is refused.
                    if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnonex.monkey.androapp2020.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.elnonex.monkey.androapp2020.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    intent.putExtra("com.elnonex.monkey.androapp2020.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; if the view is absent this does nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts track_index on the playback service. The playlist's current index is set first, so
     * the list shows the new track even if nothing plays. Playback needs an item at that index in
     * the adapter and a service reference. The playlist is handed over, the error count reset and
     * autoplay turned off before the play intent is sent.
     */
    private void playTrack(int track_index) {
        if (playlist != null) {
            playlist.setCurrentIndex(track_index);
        }

        PlaylistAdapter playlistAdapter
                = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = playlistAdapter != null
                ? playlistAdapter.getItem(track_index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.elnonex.monkey.androapp2020.extra.TRACK_INDEX", track_index);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi take the service's
            // now-playing text even if a title is already showing.
            trackTitleView = null;

            // If not bound yet, it binds with the same intent and onServiceConnected refreshes the
            // UI; if already bound, it refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the prefix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Stores the text before touching the view, so statusText stays current for saving and
     * comparisons even when the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays, then save
     * it. Before the EXPAND intent starts, a descriptor is registered with setCurrentPlaylist: the
     * fixed playlist id, automatic play mode, the stored modes and this class as owner. The
     * refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio618289_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio618289/playlist_1064714_886711_618289";
        playlistBuilder.playMode = Playlist.PlayMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Playlist playlistDescriptor = playlistBuilder.build();
        Audio618289_PlaylistManager.setCurrentPlaylist(playlistDescriptor);

        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618289_track_files);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618289_track_titles);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618289_track_descriptions);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618289_track_types);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME", "Audio618289_playlist.json");
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * saved scroll position and then handles any pending autoplay. It returns at once if the list
     * view has not been found yet.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on some other playlist (&&
            // binds tighter than ||). Example: when the service is paused on this same playlist,
            // nothing starts and the user's paused track stays. The index is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean current = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !current) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Returns without touching autoPlayFirst when no autoplay request is pending.
                if (!autoPlayFirst) {
                    return;
                }
                boolean current = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !current) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index starts that track.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the per-track context entries. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the playlist index, which
     * onContextItemSelected reads back. With no playlist or an invalid index, nothing is added.
     */
    @Override
    public void buildItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            int itemId = index;
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its switch; notification, alarm and
            // share need only their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemId, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Private preferences under a fixed name that hold the shuffle and repeat modes; the scroll
     * state is kept separately in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elnonex.monkey.androapp2020.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode. loadRepeatMode already defaults to OFF whenever preferences are
     * available, so the fallbacks (playlist, then service, then OFF) apply only if getPrefs
     * returns null. getShuffleMode below follows the same order, with SEQUENTIAL as its last
     * default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The stored string must be a RepeatMode constant name,
     * as setRepeatMode writes it; valueOf throws IllegalArgumentException for any other text.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode
                    = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same as loadRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * True for a non-null URI that differs from lastFailedUri. A null URI counts as not new, so
     * its info is never queried.
     */
    private boolean isNewFailedUri(String uri) {
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * Code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and the permission checked again.
     * If it is now allowed and a request is pending, the storage permission step follows; if it is
     * still refused, the pending request is dropped. Every code also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneItem != -1) {
                        requestStoragePermission(pendingRequestCode,
                                pendingRingtoneItem);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneItem = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 when there is no playlist. Previous and next go through the service only when it
     * is on this playlist; otherwise they just move the playlist's current index and redraw,
     * without starting playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;

                        Intent i = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        i.putExtra("com.elnonex.monkey.androapp2020.extra.TRACK_INDEX", playlist != null
                                ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.elnonex.monkey.androapp2020.extra.PLAYER_TYPE", 0);
                        startService(i);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent i = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent i = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else
                        {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // getShuffleMode reads the stored mode, so the toggle follows preferences
                    // rather than the service's copy.
                    switch (shuffleMode) {
                        case SEQUENTIAL:
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                            break;
                        case SHUFFLE:
                        default:
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                            break;
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs context actions keyed by group id, with the item id as the playlist index. An item id
     * of -1 and unknown groups go to super. Groups 1 to 3 pass the write-settings check and then
     * the storage permission before setAsRingtone runs. handled is true for every known group,
     * even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId != -1) {
            handled = true;

            Intent shareIntent = null;
            switch (item.getGroupId()) {
                // Info only records the item and opens the progress dialog; onPrepareDialog(3)
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Share uses the tapped item's text, not the track now playing, and falls back to
                // the activity title if the built text is empty.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ActivityNames.getTitle(this, activityClassIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download, then play. This builds a PLAY intent for AudioService, named by class
                // since the service may not be bound, carrying the track index, playlist id,
                // manager prefix, optional title and a pending intent that reloads the saved
                // playlist. That intent goes to the cache service as the autoplay intent. Two
                // RequestCodes.next() values keep the two pending intents distinct.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null
                                && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;

                            String title = audioItem.title;
                            Intent autoplayTrackIntent = new Intent(
                                    "com.elnonex.monkey.androapp2020.audio.action.PLAY", null,
                                    this, AudioService.class);
                            autoplayTrackIntent.putExtra(
                                    "com.elnonex.monkey.androapp2020.extra.TRACK_INDEX", itemId);
                            autoplayTrackIntent.putExtra(
                                    "com.elnonex.monkey.androapp2020.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                autoplayTrackIntent.putExtra(
                                        "com.elnonex.monkey.androapp2020.extra.PLAYLIST_ID",
                                        pl.id);
                            }
                            autoplayTrackIntent.putExtra(
                                    "com.elnonex.monkey.androapp2020.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio618289_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayTrackIntent.putExtra(
                                        "com.elnonex.monkey.androapp2020.extra.TITLE",
                                        title);
                            }

                            // Built for the same file loadPlaylist uses and attached to the play
                            // intent as a pending intent.
                            Intent loadPlaylistIntent = Audio618289_PlaylistManager
                                    .createLoadIntent(
                                            this,
                                            "Audio618289_playlist.json");
                            autoplayTrackIntent.putExtra(
                                    "com.elnonex.monkey.androapp2020.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent autoplayIntent
                                    = PendingIntent.getService(
                                    this, requestCode, autoplayTrackIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the same uri and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .download(audioItem.uri, false,
                                                    true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.elnonex.monkey.androapp2020.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY", true);
                                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);

                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same path as above, but with AUTOPLAY false and no autoplay
                // intent. Live streams and items that are not downloadable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null
                                && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.elnonex.monkey.androapp2020.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnonex.monkey.androapp2020.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {
                                audioCacheService.downloadItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancels a download, but only with a bound cache service and only when its cache
                // lists the uri as QUEUED or DOWNLOADING. FileDownloader receives the uri, the
                // current time and the current cache key.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.currentCache != null && uri != null && uri.length() > 0) {
                                CacheItem.ItemState itemState = cacheService.currentCache.getItemState(uri);
                                if (itemState == CacheItem.ItemState.QUEUED
                                        || itemState == CacheItem.ItemState.DOWNLOADING) {
                                    Intent intent = new Intent(
                                            "com.elnonex.monkey.androapp2020.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", uri);
                                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentKey);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Both groups start the tapped track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause here, and stop in group 17, act only when the tapped index is the current
                // item of the playlist the service is playing; other items do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSameAs(audioService.getPlaylist());
                        if (current && playlist.isCurrent(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSameAs(audioService.getPlaylist());
                        if (current && playlist.isCurrent(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Restarts a track from the beginning. For the item now playing the service also
                // seeks to 0; for any item, the cache's stored value for its uri is set to 0 when
                // the cache is bound. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSameAs(audioService.getPlaylist());
                        boolean changed = false;
                        if (current && playlist.isCurrent(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(
                                        playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(
                                        playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter playlistAdapter
                                    = playlistView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly on a bound cache service or otherwise through
                // a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.elnonex.monkey.androapp2020.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnonex.monkey.androapp2020.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the views, restores dialog and refresh state, and chooses where the playlist comes
     * from. Service binding and receivers wait for onStart, so nothing here can rely on
     * audioService or audioCacheService.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Audio618289_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // Inflates the control bar into the stub's place; if inflation yields nothing, the
            // stub is hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id declared in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton
                = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the code from here on uses it without a null
        // check.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Finds this class in the activity_000_classes array by comparing package-qualified names.
        // Example: entries Home and Audio618289 give index 1 when the package prefix plus the
        // second entry equals getClass().getName().
        if (activityClassIndex == -1) {
            String[] activityClassNames = getResources()
                    .getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String classNamePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activityClassNames.length; i++) {
                if (className.equals(classNamePrefix + activityClassNames[i])) {
                    index = i;
                    break;
                }
            }
            activityClassIndex = index;
        }

        // Set when the saved state holds an item whose info was still being fetched.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring lastFailedUri keeps a stream that gave no data from being queried again
            // after recreation.
            lastFailedUri
                    = savedInstanceState.getString("LastBad7Html");

            trackInfoItem
                    = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle
                    = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum
                    = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist
                    = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear
                    = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription
                    = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText
                    = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending
                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh flags come back too, so the menu and spinner match the state before
            // recreation.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the playlist manager is already loading or expanding, as after a rotation, its
        // broadcast will deliver the playlist and only the spinner is restored here.
        if (!Audio618289_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable playlists are loaded from the saved file, and the refresh item is
            // offered.
            if (playlistExpandable) {
                refreshNeeded = true;

                // While a track-info dialog is showing or being restored, the load passes a
                // maximum age of 0. Otherwise it passes one day.
                long maxPlaylistAge = 0;
                if (!showingTrackInfo
                        && !gettingTrackInfo) {
                    maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxPlaylistAge);
            } else {
                // Fixed playlists are built here from the four parallel resource arrays, with
                // modes from preferences.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio618289/playlist_1064714_886711_618289";
                playlistBuilder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                playlistBuilder
                        .setTracks(resources.getStringArray(R.array.Audio618289_track_files),
                                resources.getStringArray(R.array.Audio618289_track_titles),
                                resources.getStringArray(R.array.Audio618289_track_descriptions),
                                resources.getStringArray(R.array.Audio618289_track_types));
                playlistBuilder.playMode = Playlist.PlayMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();

                // Shown now. The service is not bound yet, so any autoplay is left for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // Fresh launch only; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            if (Audio618289_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into the layout's ad container; onDelayedAdLoad repeats this later.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE selects the toolbar-derived colours until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Dialog 2 is the track-info dialog, built once and filled in onPrepareDialog on every show.
     * Dialog 3 is the indeterminate progress dialog shown while a fetch runs. Other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                );
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);

                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog; with no task running it does nothing.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;

                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
     * only while refreshNeeded, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container onCreate used, once the deferred ad load
     * fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions. The shuffle items leave handled false, so super also receives them;
     * the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // The share text prefers the service's now-playing text while the service is prepared,
            // skipping the no_track placeholder and appending the uri of a remote current item.
            // With no prepared service it uses the playlist's current item, and the activity title
            // is the last fallback.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying
                            = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText
                                = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    nowPlayingText
                            = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityNames.getTitle(this, activityClassIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;
            }
            // The scroll position is saved before the playlist is rebuilt, so the new list can
            // scroll back to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position, player state and current track each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show. For dialog 2, every section whose value is empty is
     * hidden, with its heading, divider and text together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView)
                                trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty title falls back to the track_has_no_title string.
                            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)
                                trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)
                                trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)
                                trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)
                                trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)
                                trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the restored offset is applied after the dialog's
                                    // content has been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Dialog 3 starts the fetch for trackInfoItem. Live streams get a stream-info task, or
            // the empty result at once for the last failed URI. Bundled files get an asset task,
            // and anything else a remote task. Each task reports back to showTrackInfo. With no
            // item to fetch, the dialog is removed.
            case 3: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    boolean liveStream = audioItem.type.isLiveStream();
                    if (liveStream) {
                        if (isNewFailedUri(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            TrackInfoTask.Listener callback
                                    = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo audioInfo) {
                                    showTrackInfo(audioItem, audioInfo);
                                }
                            };

                            ShoutcastInfoTask getAudioInfoTask
                                    = new ShoutcastInfoTask(callback);

                            infoTask = getAudioInfoTask;

                            getAudioInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        TrackInfoTask.Listener callback
                                = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo audioInfo) {
                                showTrackInfo(audioItem, audioInfo);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask getAudioInfoTask
                                    = new AssetInfoTask(callback);

                            infoTask = getAudioInfoTask;

                            try {
                                String fileUri = audioItem.uri;
                                // Bundled files sit under the playlist's audio folder when one is
                                // set. Example: folder music and uri a.mp3 give music/a.mp3.
                                String audioFolder = playlist.audioFolder;
                                if (audioFolder != null
                                        && !"".equals(audioFolder)) {
                                    fileUri = audioFolder + "/" + fileUri;
                                }

                                getAudioInfoTask.execute(
                                        getAssets().openFd(fileUri));
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                public void run() {
                                                    showTrackInfo(audioItem, StreamInfo.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask getAudioInfoTask
                                    = new RemoteInfoTask(callback);

                            infoTask = getAudioInfoTask;

                            getAudioInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Posted so the dialog is removed after the current prepare call returns.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                }
                        );
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the radio items that match the stored shuffle and repeat
     * modes; any mode other than SEQUENTIAL checks the shuffle-on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;

        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu shuffleSubMenu = mi.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleModeItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }

                mi = shuffleSubMenu.findItem(shuffleModeItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu repeatSubMenu = mi.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }

                mi = repeatSubMenu.findItem(repeatModeItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the okCode values from requestStoragePermission. pendingRingtoneItem
     * holds the playlist index chosen in the context menu. An empty grantResults, which a
     * cancelled request can produce, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes handed to super.
        pendingRequestCode = -1;
        pendingRingtoneItem = -1;
    }

    /**
     * Returning from the stopped state, an expandable playlist is re-expanded if its status is
     * EXPANDED, or reloaded with a one-day maximum age if SAVED. Any other status leaves it as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio618289_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and refresh state that onCreate reads back under the same keys. The
     * fetched item is stored only while a fetch runs, and the scroll offset only while the info
     * dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers and refreshes the
     * controls. Each receiver is registered only while its field is null, and onStop sets it back
     * to null, so repeated starts do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences
                .getPlaybackMode(this);

        // serviceBinding marks the request, so another onStart before the connection completes
        // does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.elnonex.monkey.androapp2020.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.elnonex.monkey.androapp2020.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download still running when the screen unbinds
            // records its result and auto-plays.
            Intent intent = new Intent("com.elnonex.monkey.androapp2020.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Playback service broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.elnonex.monkey.androapp2020.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elnonex.monkey.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnonex.monkey.androapp2020.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnonex.monkey.androapp2020.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnonex.monkey.androapp2020.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio618289.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        // Results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter(
                    "com.elnonex.monkey.androapp2020.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elnonex.monkey.androapp2020.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter(
                    "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects, this shows the idle no-track state.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, forgets cached
     * views so they are looked up again, and stops the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio618289_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared together, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * White means the swatch gave no colour: the control bar keeps its background, and
     * applyThemeColors falls back to the toolbar theme. Any other swatch colours the control bar,
     * and the status bar colour drives the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registers the activity's playlist with the manager and starts SAVE to the same file LOAD
     * reads; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.action.SAVE",
                null, this, Audio618289_PlaylistManager.class);
        intent.putExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.FILENAME", "Audio618289_playlist.json");
        Audio618289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Layout for this screen; onCreate's lookups expect it to contain the recycler, the control
     * stub and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches for activityClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, sActivityStyle);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so it always counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? true
                : Settings.System.canWrite(Audio618289.this);
    }

    /**
     * A null TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on devices without a
     * phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only storage fails this check, unlike in CacheSyncTask,
     * which only tests whether files exist.
     */
    private static boolean isExternalStorageMounted() {
        boolean isExternalStorageMounted;

        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            isExternalStorageMounted = true;
        } else {
            isExternalStorageMounted = false;
        }

        return isExternalStorageMounted;
    }

    /**
     * Explains that modifying system settings is needed. OK opens the system screen for this
     * package with request code 50, and onActivityResult continues from there; cancel or dismissal
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int okCode, int item) {
        pendingRequestCode = okCode;
        pendingRingtoneItem = item;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.elnonex.monkey.androapp2020"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneItem = -1;
                    }
                });
    }

    /**
     * Replaces the refresh item with the progress layout. Before the menu exists, it records the
     * request in progressPending for onCreateOptionsMenu instead.
     */
    private void startRefreshProgress() {
        boolean doPending = true;
        if (refreshItem != null) {
            doPending = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        progressPending = doPending;
    }

    /**
     * Also clears progressPending, so a later menu build does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Scrolls to the stored first visible position, or 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for instance
     * with an empty list, and that is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Same playlist in the sense of Playlist.isSameAs, not necessarily the same object.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. When the service plays
     * this playlist, the seek bar is enabled and its maximum set to the duration; a position or
     * duration of -1 shows as 0:00. The title is replaced only when none is showing or it shows
     * the no_track placeholder. Otherwise everything resets to the idle state. The seek bar is
     * looked up on each call because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    text = "0:00";
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress updater, which keeps reposting itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Not yet prepared: only the position resets, leaving the times and title as
                    // they were.
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek. The service seeks only when it is on this playlist,
                // but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkingText();

                RecyclerView.Adapter playlistAdapter
                        = playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Schedules the first toggle after the blinker's interval; the running flag keeps a second
     * call from posting it twice.
     */
    private void startBlinkingText() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops blinking and forces the time visible, so it is not left hidden halfway through a
     * blink.
     */
    private void resetBlinkingText() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Creates the two runnables here because they capture this instance's fields; progressUpdater
     * reposts itself through its field while playing.
     */
    public Audio618289() {
        blinker = new Blinker(
                new Runnable() {
                    public void run() {
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(
                                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
                    }
                }
        );
        progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int progress = audioService.getPosition();
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        } else {
                            // A -1 position still goes to the seek bar, which keeps progress
                            // within its range; the text shows 0:00.
                            seekBar.setProgress(progress);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * On connection, takes the service from the binder, refreshes the controls, and starts
     * blinking if the service is paused on this playlist. It then reconciles playlists: a
     * non-empty service playlist that isSameAs ours replaces ours, so both share one object. An
     * empty or absent one receives ours, and a different non-empty one is left alone. Pending
     * autoplay runs last, and the indicators are set from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null
                    && isPlayingCurrentPlaylist()) {
                AudioService.State currentState = audioService.getState();
                if (currentState == AudioService.State.Paused) {
                    startBlinkingText();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceplaylist = audioService.getPlaylist();
                if (serviceplaylist != null && serviceplaylist.size() != 0) {
                    if (playlist.isSameAs(serviceplaylist)) {
                        // Adopting the service's object means index and mode changes made by
                        // either side are shared.
                        playlist = serviceplaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter
                                = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceplaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the service reference remains until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Applies playback service broadcasts to the controls, ignoring all of them unless the service
     * is on this playlist. STATE_CHANGED expects an AudioService.State name in its STATE extra,
     * since valueOf throws for anything else. Every state change also redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.elnonex.monkey.androapp2020.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.STATE");
                intent.getIntExtra("com.elnonex.monkey.androapp2020.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the position before
                    // playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkingText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        resetBlinkingText();

                        break;
                    }
                    // Stopped clears the title to empty unless it already shows the no_track
                    // placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlinkingText();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        startBlinkingText();

                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.elnonex.monkey.androapp2020.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.elnonex.monkey.androapp2020.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnonex.monkey.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text
                        = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped, non-empty text
                // is blanked unless the title shows the placeholder, matching the Stopped branch
                // above. Example: stopped with title Song, the new text Other becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.elnonex.monkey.androapp2020.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                // Errors replace the title with the message; a null message leaves the title
                // unchanged.
                if ("com.elnonex.monkey.androapp2020.broadcast.ERROR".equals(action)) {
                    String message = intent
                            .getStringExtra("com.elnonex.monkey.androapp2020.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Cancels a running cache sync and starts a new one. It needs both the playlist and the bound
     * cache service, so it runs when either arrives.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads the activity's fields through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles the cache service's records with files on storage for each playlist item and
     * returns Boolean true when any record changed. A cached item whose file is gone has its flag
     * cleared; a DOWNLOADED item is flagged if its file exists and reset to NONE if not. With a
     * service present it also starts QUEUED downloads while connected, marks stale PLAYING or
     * STREAMING items STOPPED, and sets the state of the playing item. The loops stop early once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio618289 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                return Boolean.valueOf(changed);
            }

            String state = Environment.getExternalStorageState();
            // Read-only storage is enough here, since the file checks only test existence.
            boolean mounted = false;
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                mounted = true;
            }
            boolean connected
                    = ConnectivityChecker.isConnected();
            if (activity.audioService != null) {
                boolean playingCurrentPlaylist
                        = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentAudio;
                if (playingCurrentPlaylist) {
                    currentAudio = activity.audioService.getCurrentItem();
                } else {
                    // For another playlist an empty item is compared in place of the service's
                    // current item, so a track counts as playing only if its uri matches that
                    // item's.
                    currentAudio = AudioItem.empty();
                }

                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String itemUri = audioItem.uri;

                    boolean itemPlaying = false;
                    if (currentAudio != null
                            && audioItem.uri != null
                            && currentAudio.uri != null) {
                        // Both URIs are normalised and compared ignoring case, so differences that
                        // normalizeUri removes do not prevent a match.
                        String lhs = AudioItem.normalizeUri(
                                audioItem.uri);
                        String rhs = AudioItem.normalizeUri(
                                currentAudio.uri);
                        itemPlaying = lhs.equalsIgnoreCase(rhs);
                    }

                    if (activity.audioCacheService.isItemCached(itemUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                        if (cacheItem.cached) {
                            boolean sdcardCacheExists = false;
                            if (mounted) {
                                sdcardCacheExists = ((activity.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(activity.audioCacheService.getCachePath(
                                        cacheItem.fileName)).exists());
                            }
                            // Unmounted storage counts as a vanished file, so the cached flag is
                            // cleared.
                            if (!sdcardCacheExists) {
                                activity.audioCacheService.setItemFlag(itemUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state
                                == CacheItem.ItemState.DOWNLOADED) {
                            boolean sdcardCacheExists = false;
                            if (mounted) {
                                sdcardCacheExists = ((activity.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(activity.audioCacheService.getCachePath(
                                        cacheItem.fileName)).exists());
                            }
                            // Either outcome counts as a change, so the list is redrawn.
                            if (sdcardCacheExists) {
                                activity.audioCacheService.setItemFlag(itemUri, true);
                            } else {
                                activity.audioCacheService.setItemState(itemUri,
                                        CacheItem.ItemState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.ItemState itemState
                                = cacheItem.state;
                        // Queued downloads start only while connected; live streams and items that
                        // are not downloadable stay queued.
                        if (connected
                                && itemState == CacheItem.ItemState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.downloadItem(audioItem.uri);
                            }
                        } else if ((itemState == CacheItem.ItemState.PLAYING)
                                || (itemState == CacheItem.ItemState.STREAMING)) {
                            // An item still marked PLAYING or STREAMING that the service is not
                            // playing is reset to STOPPED.
                            if (!playingCurrentPlaylist || !itemPlaying) {
                                activity.audioCacheService.setItemState(itemUri,
                                        CacheItem.ItemState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The playing item gets STREAMING or PLAYING while the service plays and
                    // PAUSED while it is paused. This counts as a change even if the state was
                    // already set.
                    if (playingCurrentPlaylist && itemPlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemState(
                                        itemUri, CacheItem.ItemState.STREAMING
                                );
                            } else {
                                activity.audioCacheService.setItemState(
                                        itemUri, CacheItem.ItemState.PLAYING
                                );
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(
                                    itemUri, CacheItem.ItemState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run, since play states cannot be known.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem
                            = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String itemUri = audioItem.uri;

                    if (activity.audioCacheService.isItemCached(itemUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                        if (cacheItem.cached) {
                            boolean sdcardCacheExists = false;
                            if (mounted) {
                                sdcardCacheExists = ((activity.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(activity.audioCacheService.getCachePath(
                                        cacheItem.fileName)).exists());
                            }
                            if (!sdcardCacheExists) {
                                activity.audioCacheService.setItemFlag(itemUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state
                                == CacheItem.ItemState.DOWNLOADED) {
                            boolean sdcardCacheExists = false;
                            if (mounted) {
                                sdcardCacheExists = ((activity.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(activity.audioCacheService.getCachePath(
                                        cacheItem.fileName)).exists());
                            }
                            if (sdcardCacheExists) {
                                activity.audioCacheService.setItemFlag(itemUri, true);
                            } else {
                                activity.audioCacheService.setItemState(itemUri,
                                        CacheItem.ItemState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object updated) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            Boolean updateResult = (Boolean) updated;
            // Redraws only when the run was not cancelled and something changed.
            if (!isCancelled()) {
                if (updateResult.booleanValue()
                        && activity.playlistView != null) {
                    RecyclerView.Adapter playlistAdapter
                            = activity.playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, align the service's copy, redraw the list and indicators, and start a
     * cache sync when the cache is bound. NOT_LOADED falls back to expanding from resources, and
     * an ERROR status of ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service exists
                // and has either no playlist or one that isSameAs ours, and false when there is no
                // service.
                boolean playingCurrentPlaylist = audioService != null;
                if (playingCurrentPlaylist
                        && audioService.getPlaylist() != null) {
                    playingCurrentPlaylist
                            = audioService.getPlaylist().isSameAs(playlist);
                }

                // The stored modes are read before the swap and applied after it, so preferences
                // win over the modes in the loaded file.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist managerPlaylist
                        = Audio618289_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylist(managerPlaylist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load writes the playlist back with the current modes.
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()) {
                        AudioService.State currentState
                                = audioService.getState();
                        if (currentState == AudioService.State.Paused) {
                            startBlinkingText();
                        }
                    }

                    // When the cache is not yet bound, cacheConnection starts the sync once it
                    // connects.
                    if (cacheBound) {
                        startCacheSync();
                    }
                }
            } else if ("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingCurrentPlaylist = audioService != null;
                if (playingCurrentPlaylist
                        && audioService.getPlaylist() != null) {
                    playingCurrentPlaylist
                            = audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist managerPlaylist
                        = Audio618289_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylist(managerPlaylist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    if (cacheBound) {
                        startCacheSync();
                    }
                }

                // The spinner stops even when the manager had no playlist to give.
                stopRefreshProgress();
            } else if ("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.elnonex.monkey.androapp2020.Audio618289.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString
                        = intent.getStringExtra("com.elnonex.monkey.androapp2020.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands managerPlaylist to the service while keeping the service's current track. The
         * caller has already made playlist the manager's object, so the field comparison checks
         * the service copy against the new list. If they differ and the service holds a playlist
         * that is not isSameAs the new one, it returns and the service keeps its own. Otherwise
         * the current index follows the playing item, the service's state is copied, and the
         * service gets the new list.
         */
        private void syncPlaylist(Playlist managerPlaylist) {
            if (audioService != null && managerPlaylist != null) {
                Playlist serviceplaylist = audioService.getPlaylist();
                if (serviceplaylist != null) {
                    Playlist.prepare();
                    boolean objectsEqual = false;
                    if (playlist == serviceplaylist) {
                        objectsEqual = true;
                    } else if (playlist != null) {
                        objectsEqual = ObjectUtils.equal(serviceplaylist.title,
                                playlist.title)
                                && ObjectUtils.equal(serviceplaylist.id,
                                playlist.id)
                                && ObjectUtils.equal(serviceplaylist.ownerClassName,
                                playlist.ownerClassName)
                                && ObjectUtils.equal(serviceplaylist.audioFolder,
                                playlist.audioFolder)
                                && ObjectUtils.equal(serviceplaylist.shuffleMode, playlist.shuffleMode)
                                && ObjectUtils.equal(serviceplaylist.playMode, playlist.playMode)
                                && ObjectUtils.equal(serviceplaylist.repeatMode, playlist.repeatMode)
                                && ObjectUtils.equal(serviceplaylist.currentIndex,
                                playlist.currentIndex)
                                && ObjectUtils.equal(serviceplaylist.items, playlist.items)
                                && ObjectUtils.equal(serviceplaylist.shuffleOrder, playlist.shuffleOrder);
                    }
                    if (!objectsEqual) {
                        if (!serviceplaylist.isSameAs(managerPlaylist)) {
                            return;
                        }
                        // The service's own index is kept if it still points at the item being
                        // played; otherwise that item is searched for in the new list, first with
                        // equals and then by uri ignoring case. Example: the playing item moved
                        // from index 3 to 4 after a refresh, so getItem(3) no longer matches and
                        // the search sets index 4. With no match pos stays -1, which isValidIndex
                        // rejects.
                        int pos = serviceplaylist.getCurrentIndex();
                        if (!((pos != -1)
                                && AudioItem.isSame(
                                serviceplaylist.getItem(pos),
                                audioService.getCurrentItem()))) {
                            pos = -1;
                            AudioItem currentAudio
                                    = audioService.getCurrentItem();
                            if (currentAudio != null) {
                                // Look the playing item up by identity first, then by its URI
                                if (managerPlaylist.items != null) {
                                    int size = managerPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentAudio.equals(managerPlaylist.items.get(i))) {
                                            pos = i;
                                            break;
                                        }
                                    }
                                }
                                if (pos == -1) {
                                    String currentUri
                                            = currentAudio.uri;
                                    if (managerPlaylist.items != null && currentUri != null) {
                                        int size = managerPlaylist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            if (currentUri.equalsIgnoreCase(managerPlaylist.items.get(i).uri)) {
                                                pos = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (managerPlaylist.isValidIndex(pos)) {
                            managerPlaylist.setCurrentIndex(pos);
                        }
                    }

                    // The service's playback state is copied onto the new list.
                    managerPlaylist.state = audioService
                            .getState();
                }

                audioService.setPlaylist(managerPlaylist);
                audioService.errorCount = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnonex.monkey.androapp2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.elnonex.monkey.androapp2020.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * On connection, stores the cache service, makes audio_cache.dat its current cache, merges any
     * separate cache file for this screen into it, and starts a cache sync. If the service already
     * uses another non-empty key, that cache is stored and its save started before the switch. A
     * per-screen file that exists and is not current goes to AudioCacheLoader with
     * merge-and-delete set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            {
                String key = "audio_cache.dat";
                if (key.length() > 0) {
                    if (audioCacheService.currentCache != null) {
                        if (!key.equals(audioCacheService.currentKey)) {
                            if (audioCacheService.currentKey == null
                                    || audioCacheService.currentKey.length() <= 0) {
                                audioCacheService.switchCache(key, true);
                            } else {
                                AudioCacheService.putCache(audioCacheService.currentKey,
                                        audioCacheService.currentCache);
                                audioCacheService.startSave(audioCacheService.currentKey);
                                audioCacheService.switchCache(key, false);
                            }
                        }
                    } else {
                        audioCacheService.switchCache(key, false);
                    }
                }
            }
            {
                String key = "Audio618289_cache.dat";
                if (key.length() > 0
                        && !AudioCacheService.isNotFound(audioCacheService, key)
                        && !key.equals(audioCacheService.currentKey)) {
                    Intent intent = new Intent(audioCacheService,
                            AudioCacheLoader.class);
                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.FILENAME", key);
                    intent.putExtra("com.elnonex.monkey.androapp2020.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }
            }
            // Starts even without a playlist; the task then returns false at once, and
            // PlaylistManagerReceiver starts another sync when the playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The flag and the pending loader are both dropped, but audioCacheService keeps its
            // reference.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private CacheStatusListener pendingLoader;

    /**
     * Last live-stream URI whose info query returned nothing. isNewFailedUri compares against it,
     * and instance state keeps it across recreation. It is volatile so a write on one thread is
     * visible to reads on another.
     */
    volatile String lastFailedUri;

    /**
     * The track-info fetch now running, or null. showTrackInfo clears it when results arrive, and
     * cancelling the progress dialog or onDestroy cancels it.
     */
    TrackInfoTask infoTask;
}
