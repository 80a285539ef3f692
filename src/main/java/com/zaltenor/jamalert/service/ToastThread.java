package com.zaltenor.jamalert.service;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Stops services and listeners, then shows the crash messages on its own thread while the crashing
 * thread sleeps.
 */
final class ToastThread extends Thread {
        final CrashHandler handler;

        ToastThread(final CrashHandler handler) {
            this.handler = handler;
        }

    @Override
    public final void run() {
        String s1 = null;
        String s2 = null;
        JamalertServiceMainActivity.appContext.stopService(new Intent(JamalertServiceMainActivity.appContext,NotifService.class));
        JamalertServiceMainActivity.stopMuzakService();
        JamalertServiceMainActivity.stopListeners();
        Log.e("Jamalert",">uncaughtException displays msg!");

        // Reads autoRestart after CrashHandler has set it, so the message matches the decision.
        if (this.handler.app.autoRestart) {
            s1 = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg1);
            s1 += " (Java code)";
            s2 = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg2);
        } else {
            s1 = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg3);
            s1 += "(2)";
        }


        if (s1!=null) Log.e("Jamalert", ">uncaughtException>" + s1);
        if (s2!=null) Log.e("Jamalert", ">uncaughtException>" + s2);

        // Toast needs a Looper on this thread. loop() does not return, so the thread lives until
        // the process exits.
        Looper.prepare();
        if (s1!=null) Toast.makeText(this.handler.app.getApplicationContext(), s1, Toast.LENGTH_LONG).show();
        if (s2!=null) Toast.makeText(this.handler.app.getApplicationContext(), s2, Toast.LENGTH_LONG).show();
        Looper.loop();
    }
}
