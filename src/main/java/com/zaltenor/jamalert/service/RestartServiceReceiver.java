/*
 * Starts NotifService whenever this receiver gets a broadcast, without checking the intent's
 * action or extras.
 */
package com.zaltenor.jamalert.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Jamalert", "RestartServiceReceiver onReceive");
        context.startService(new Intent(context.getApplicationContext(), NotifService.class));
    }



}
