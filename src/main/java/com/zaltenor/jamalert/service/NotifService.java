package com.zaltenor.jamalert.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service started with the main activity and stopped when it exits or restarts: its
 * notification keeps the process, and so the jamming watch, alive in the background. When the task
 * is swiped away it asks RestartServiceReceiver to start it again.
 */
public class NotifService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Jamalert", "NotifService start");
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent open = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        // Notification channels exist from Android 8 on, and earlier builders take no channel id.
        // IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("jamalert",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, "jamalert");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentIntent(open)
            .setOngoing(true);
        // A foreground notification id must not be 0.
        startForeground(1, builder.build());
        // START_STICKY has the system recreate the service after it kills the process.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("Jamalert", "NotifService task removed");
        // An explicit intent, so the broadcast goes only to the app's own receiver.
        sendBroadcast(new Intent(getApplicationContext(), RestartServiceReceiver.class));
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
