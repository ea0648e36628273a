package com.brarodor.acc;

import android.app.Application;

/** Gives CacheSettings the application context. */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CacheSettings.init(this);
    }
}
