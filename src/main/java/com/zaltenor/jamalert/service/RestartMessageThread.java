package com.zaltenor.jamalert.service;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Worker thread that logs and toasts the restart messages.
 */
final class RestartMessageThread extends Thread
{

    private final String detail;
    final JamalertServiceMainActivity owner;

    RestartMessageThread(JamalertServiceMainActivity jamalertservicemainactivity, String s)
    {
        owner = jamalertservicemainactivity;
        detail = s;
    }

    @Override
    public final void run()
    {
        Log.e("Jamalert", ">doOneDelayedRestart displays msg!");
        Object obj;
        Object obj1;
        // A native error shows two messages; otherwise one message with reason and detail is shown
        // twice, since both variables hold it.
        if(owner.nativeError)
        {
            obj1 = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg1);
            obj1 = (new StringBuilder(String.valueOf(obj1))).append(" (C code)").toString();
            obj = JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg2);
        } else
        {
            obj = (new StringBuilder(String.valueOf(JamalertServiceMainActivity.appContext.getResources().getString(R.string.restart_msg3)))).append("(").append(JamalertServiceMainActivity.restartSource).append(":").append(detail).append(").").toString();
            // The reason is cleared once used so a later restart does not repeat it.
            JamalertServiceMainActivity.restartSource = "";
            obj1 = obj;
        }
        if(obj1 != null)
            Log.e("Jamalert", (new StringBuilder(">doOneDelayedRestart>")).append(((String) (obj1))).toString());
        if(obj != null)
            Log.e("Jamalert", (new StringBuilder(">doOneDelayedRestart>")).append(((String) (obj))).toString());
        // Toasts need a looper on this worker thread
        Looper.prepare();
        if(obj1 != null)
            Toast.makeText(owner.getApplicationContext(), ((CharSequence) (obj1)), 1).show();
        if(obj != null)
            Toast.makeText(owner.getApplicationContext(), ((CharSequence) (obj)), 1).show();
        // loop() blocks, keeping this thread alive so the long toasts can show.
        Looper.loop();
    }
}
