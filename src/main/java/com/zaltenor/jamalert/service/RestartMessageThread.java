/*
 * Worker thread that logs and toasts a restart notice built from string resources. After a native
 * error it shows two resource messages, the first tagged with (C code); otherwise it shows one
 * message naming the static restartSource and the given detail. It then runs a looper on itself
 * while the toasts are shown.
 */
package com.zaltenor.jamalert.service;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

final class RestartMessageThread extends Thread
{

    private final String detail;
    final JamalertServiceMainActivity owner;

    RestartMessageThread(JamalertServiceMainActivity owner, String detail)
    {
        this.owner = owner;
        this.detail = detail;
    }

    @Override
    public final void run()
    {
        Log.e("Jamalert", ">doOneDelayedRestart displays msg!");
        String secondMessage;
        String firstMessage;
        if(owner.nativeError)
        {
            firstMessage = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg1);
            firstMessage = (new StringBuilder(String.valueOf(firstMessage))).append(" (C code)").toString();
            secondMessage = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg2);
        } else
        {
            // E.g. with restartSource net and detail timeout, the text (net:timeout). is appended
            // to restart_msg3.
            secondMessage = (new StringBuilder(String.valueOf(JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg3)))).append("(").append(JamalertServiceMainActivity.restartSource).append(":").append(detail).append(").").toString();
            // restartSource is cleared after use, so a later notice does not name it again unless
            // it is set anew.
            JamalertServiceMainActivity.restartSource = "";
            // Both variables now hold the same text, so it is logged twice and toasted twice.
            firstMessage = secondMessage;
        }
        if(firstMessage != null)
            Log.e("Jamalert", (new StringBuilder(">doOneDelayedRestart>")).append(firstMessage).toString());
        if(secondMessage != null)
            Log.e("Jamalert", (new StringBuilder(">doOneDelayedRestart>")).append(secondMessage).toString());
        // Toasts need a looper on this worker thread
        Looper.prepare();
        if(firstMessage != null)
            Toast.makeText(owner.getApplicationContext(), firstMessage, Toast.LENGTH_LONG).show();
        if(secondMessage != null)
            Toast.makeText(owner.getApplicationContext(), secondMessage, Toast.LENGTH_LONG).show();
        // loop does not return until the looper is quit, so this thread stays alive while the
        // toasts are shown.
        Looper.loop();
    }
}
