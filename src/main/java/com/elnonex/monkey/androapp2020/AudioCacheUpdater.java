package com.elnonex.monkey.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (in the
 * cache registered under that name when there is one, else in the file's own, or a new one) and
 * saves that file. Answers SAVED, CANCELLED (the service was stopped first) or ERROR with the
 * extras it was given. Started as a foreground service, it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.KEY");
        String result;
        if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                cache.setPath(key, intent.getStringExtra("com.elnonex.monkey.androapp2020.extra.PATH"));
                cache.setFlag(key, true);
                cache.setState(key, CacheItem.ItemState.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent answer = new Intent("com.elnonex.monkey.androapp2020.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
