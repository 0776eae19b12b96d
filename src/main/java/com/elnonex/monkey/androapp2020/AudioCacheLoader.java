/*
 * Each request runs in turn on the IntentService worker thread: AudioCacheMap.load reads the file
 * at the default cache size, the result is registered unless onDestroy has run meanwhile, and the
 * answer goes out as a local broadcast whose action ends in the result word.
 */
package com.elnonex.monkey.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers it with AudioCacheService.putCache and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped first) or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
            // Checked after the load, so a cache read while the service was being stopped is
            // dropped, not registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass; in the other order a missing file would
            // be answered as ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent answer = new Intent("com.elnonex.monkey.androapp2020.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.elnonex.monkey.androapp2020.extra.FILENAME", filename);
        // Defaults to false when the request carries no MERGE_AND_DELETE.
        answer.putExtra("com.elnonex.monkey.androapp2020.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elnonex.monkey.androapp2020.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
