/*
 * Handles an uncaught exception by logging it, storing the crash time in private preferences and
 * starting a ToastThread that stops services and shows a message. A second crash within 60 seconds
 * of the one before clears autoRestart on the shared app object, which ToastThread also reads. If
 * autoRestart is still set, it waits 8 seconds, schedules the relaunch intent 4 seconds ahead
 * through AlarmManager and exits the app. Otherwise it waits 4 seconds and exits.
 */
package com.zaltenor.jamalert.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
    final Multi app;

    CrashHandler(final Multi app) {
        this.app = app;
    }

    @Override
    public final void uncaughtException(final Thread thread, final Throwable t) {
        Log.e("Jamalert","uncaughtException!");
        Multi.logCrash(t);
        t.printStackTrace();

        SharedPreferences prefs=this.app.getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile",Context.MODE_PRIVATE);
        long newtime = System.currentTimeMillis();
        // On a first crash this reads 0, so elapsed is the whole epoch time and is never under a
        // minute.
        long oldtime = prefs.getLong("lastcrash", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastcrash", newtime);
        editor.apply();
        long elapsed =  0;

        elapsed = newtime - oldtime;
        Log.e("Jamalert", ">uncaughtException>last crash elapsed time="+elapsed);
        // Example: a previous crash at 1000 ms and this one at 31000 ms give 30000, which is under
        // 60000. A negative value, as when the clock went back, leaves autoRestart unchanged.
        if ((elapsed >=0) && (elapsed < 60000))
            this.app.autoRestart = false;  // crashed again within a minute: don't restart automatically
        (new ToastThread(this)).start();
        // autoRestart is settled before ToastThread starts, so its message matches the branch
        // taken here.
        try {
            if (this.app.autoRestart) {
                Thread.sleep(8000L);
                final Multi app = this.app;
                app.getApplicationContext();
                final AlarmManager alarmManager = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, 4000L + System.currentTimeMillis(), JamalertServiceMainActivity.relaunchIntent);
            }
            else {
                // does not automatically restart
                Thread.sleep(4000L);
            }
            JamalertServiceMainActivity.exitApp();
        }
        catch (final InterruptedException ex) {
            Log.e("Jamalert", "Unexpected InterruptedException:" + ex);
        }
    }
}
