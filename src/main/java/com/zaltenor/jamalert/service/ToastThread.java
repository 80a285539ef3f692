/*
 * Runs on its own thread during crash handling. It stops the notification service, the music
 * service and the listeners, then shows long toasts chosen by the app's autoRestart flag, read
 * through the CrashHandler. With restart on it shows two restart messages; otherwise it shows a
 * single different one.
 */
package com.zaltenor.jamalert.service;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

final class ToastThread extends Thread {
        final CrashHandler handler;

        ToastThread(final CrashHandler handler) {
            this.handler = handler;
        }

    @Override
    public final void run() {
        String firstMessage = null;
        String secondMessage = null;
        // Services are stopped from this thread while CrashHandler sleeps before exiting the app.
        JamalertServiceMainActivity.appContext.stopService(new Intent(JamalertServiceMainActivity.appContext,NotifService.class));
        JamalertServiceMainActivity.stopMuzakService();
        JamalertServiceMainActivity.stopListeners();
        Log.e("Jamalert",">uncaughtException displays msg!");

        if (this.handler.app.autoRestart) {
            firstMessage = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg1);
            firstMessage += " (Java code)";
            secondMessage = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg2);
        } else {
            firstMessage = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg3);
            firstMessage += "(2)";
        }


        if (firstMessage!=null) Log.e("Jamalert", ">uncaughtException>" + firstMessage);
        if (secondMessage!=null) Log.e("Jamalert", ">uncaughtException>" + secondMessage);

        // Toast needs a Looper, which a plain thread lacks. loop then keeps this thread running to
        // show the toasts, and returns only if the looper quits.
        Looper.prepare();
        if (firstMessage!=null) Toast.makeText(this.handler.app.getApplicationContext(), firstMessage, Toast.LENGTH_LONG).show();
        if (secondMessage!=null) Toast.makeText(this.handler.app.getApplicationContext(), secondMessage, Toast.LENGTH_LONG).show();
        Looper.loop();
    }
}
