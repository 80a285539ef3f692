package com.zaltenor.jamalert.service;

import android.app.Application;
import android.util.Log;

/**
 * The application: installs CrashHandler as the default handler of uncaught exceptions. CrashHandler
 * clears autoRestart when the app crashes again within a minute, so it is not relaunched.
 */
public class Multi extends Application {

    public boolean autoRestart = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // The default handler serves every thread that has no handler of its own, and it is set
        // once at application start.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    public static void logCrash(Throwable t) {
        Log.e("Jamalert", "crash: " + Log.getStackTraceString(t));
    }
}
