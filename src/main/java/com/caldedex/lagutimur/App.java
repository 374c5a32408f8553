package com.caldedex.lagutimur;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: holds the application context for helpers that take no Context
 * (NetworkChecker, MarketUtils).
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
