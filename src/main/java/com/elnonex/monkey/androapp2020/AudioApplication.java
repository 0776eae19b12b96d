package com.elnonex.monkey.androapp2020;

import android.app.Application;

/**
 * The app's start: hands the application context to the helpers whose static calls take none.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
        AudioCacheMap.init(this);
    }
}
