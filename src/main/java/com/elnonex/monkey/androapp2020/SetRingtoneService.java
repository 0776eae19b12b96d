package com.elnonex.monkey.androapp2020;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        String result = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            File file = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = register(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyTrack(AudioItem item, String audioFolder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        File folder = Environment.getExternalStoragePublicDirectory(getFolderName(type));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File file = new File(folder, name);

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(audioFolder != null && audioFolder.length() > 0
                    ? audioFolder + "/" + item.uri : item.uri);
        } else if (item.type == AudioItem.Type.REMOTE_FILE) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + responseCode + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            throw new IOException("Only an asset or a remote file can be copied: " + item.uri);
        }

        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
            if (!copied) {
                file.delete();
            }
        }
        return file;
    }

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

    /**
     * Adds the file to the MediaStore as a sound of the given type, replacing an earlier entry
     * for the same path, and returns its content uri.
     */
    @SuppressWarnings("deprecation")
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + path);
        }
        return uri;
    }
}
