/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent opens the track as
 * an input stream and hands it to saveToMediaStore on Android 10 and later, or to saveToFolder
 * before that. It then sets the returned content uri as the default for the requested type. Both
 * save paths use copy for the bytes and soundValues for the MediaStore columns. Any IOException or
 * RuntimeException is caught inside onHandleIntent, so each intent ends in one local broadcast.
 */
package com.elnonex.monkey.androapp2020;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (an asset from the
 * playlist's audio folder, or a remote file) is copied into the public Ringtones, Notifications
 * or Alarms folder, registered with the MediaStore and set through RingtoneManager. RINGTONE_SET
 * is broadcast locally when all of that worked, ERROR when any step failed.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.elnonex.monkey.androapp2020.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.elnonex.monkey.androapp2020.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.elnonex.monkey.androapp2020.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.elnonex.monkey.androapp2020.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.elnonex.monkey.androapp2020.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error action and changes only after the default has been set, so any
        // exception before that leaves ERROR to be broadcast.
        String result = ACTION_ERROR;
        // Declared outside the try so the finally block can disconnect it on every path.
        HttpURLConnection connection = null;
        try {
            // A missing item throws NullPointerException at item.uri; it is caught below and ends
            // as ERROR.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing extra gives -1, which getFolderName rejects with IllegalArgumentException,
            // also ending as ERROR.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            String folder = getFolderName(type);
            // The file name is kept as it stands, e.g. "sounds/bell.mp3" gives "bell.mp3"; it
            // names the copy and backs the title and MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IOException("No file name in " + item.uri);
            }

            InputStream in;
            if (item.isAsset()) {
                // With folder "audio" and uri "bell.mp3" the asset opened is "audio/bell.mp3"; a
                // null or empty folder opens the uri as is.
                String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
                in = getAssets().open(audioFolder != null && audioFolder.length() > 0
                        ? audioFolder + "/" + item.uri : item.uri);
            } else if (item.type == AudioItem.Type.REMOTE_FILE) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Any status other than 200 fails, so an error page is never saved as a sound.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + responseCode + " for " + item.uri);
                }
                in = connection.getInputStream();
            } else {
                throw new IOException("Only an asset or a remote file can be copied: " + item.uri);
            }

            Uri uri;
            try {
                // Only the MediaStore path writes into the shared folders on Android 10 and later;
                // older versions write the file directly.
                uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? saveToMediaStore(in, folder, name, item, type)
                        : saveToFolder(in, folder, name, item, type);
            } finally {
                // Both save paths leave the input open, so it is closed here whether saving worked
                // or not.
                in.close();
            }
            // Reached only with a uri, because both save methods throw rather than return null.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // The failure is only logged; the caller learns of it from the ERROR broadcast.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Intent broadcast = new Intent(result);
        // By IntentFilter matching, a receiver's filter must list this category to receive the
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Maps the three RingtoneManager types to their public folders; any other value throws.
     */
    private static String getFolderName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static ContentValues soundValues(String name, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // Derived from the extension, e.g. "bell.mp3" gives "audio/mpeg"; an unknown extension
        // leaves the column unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Closes the output in every case but never the input, which the caller owns.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Android 10 and later: the MediaStore creates the file in the public folder and the track is
     * written through it, hidden from other apps (pending) until complete.
     */
    private Uri saveToMediaStore(InputStream in, String folder, String name, AudioItem item,
                                 int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = soundValues(name, item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A path relative to the shared storage root, e.g. "Ringtones/".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // Returns null when the provider refuses the row, which is turned into an IOException.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + name);
        }
        try {
            copy(in, resolver.openOutputStream(uri));
        } catch (IOException e) {
            // Removes the half-written pending row so no partial entry is left behind.
            resolver.delete(uri, null, null);
            throw e;
        }
        // Cleared so the update changes only IS_PENDING and does not rewrite the other columns.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /**
     * Before Android 10: the track is written to the public folder's file and registered by its
     * path. A file registered before (the same track set again) keeps its entry, which is updated.
     */
    @SuppressWarnings("deprecation")
    private Uri saveToFolder(InputStream in, String folder, String name, AudioItem item, int type)
            throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        // Creates the public folder when it is missing; failing to create it ends as ERROR.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A file of the same name is overwritten.
        File file = new File(dir, name);
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            // Removes the partial file so no truncated sound remains.
            file.delete();
            throw e;
        }

        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = soundValues(name, item, type);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Looks up an existing row by file path, so setting the same track again updates that row
        // instead of adding a duplicate.
        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Builds the row's content uri from its _ID.
                Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                resolver.update(uri, values, null, null);
                return uri;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The path is put only when a new row is inserted; an existing row already has it.
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + path);
        }
        return uri;
    }
}
