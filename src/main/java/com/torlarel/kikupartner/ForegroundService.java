/*
 * Makes itself a foreground service on every start command, posting an ongoing notification whose
 * text is the inputExtra string and whose tap opens DriverMapActivity. On Android O and later the
 * notification channel is created first, because the builder refers to it by CHANNEL_ID.
 */
package com.torlarel.kikupartner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app in the foreground while DriverMapActivity lives, with an ongoing notification that
 * shows the text passed as "inputExtra" and opens the map screen.
 */
public class ForegroundService extends Service {

    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String input = intent.getStringExtra ("inputExtra");

        // Notifications need a channel from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel (CHANNEL_ID, "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService (NotificationManager.class).createNotificationChannel (channel);
        }

        Intent notificationIntent = new Intent (this, DriverMapActivity.class);
        // FLAG_IMMUTABLE is set from API 23 on; the intent only launches the map and is never
        // filled in by the system.
        PendingIntent pendingIntent = PendingIntent.getActivity (this, 0, notificationIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        Notification notification = new NotificationCompat.Builder (this, CHANNEL_ID)
                .setContentTitle (getString (R.string.app_name))
                .setContentText (input)
                .setSmallIcon (android.R.drawable.ic_dialog_map)
                .setContentIntent (pendingIntent)
                .setOngoing (true)
                .build ();

        // The fixed id 1 means repeated start commands replace the same notification instead of
        // adding new ones.
        startForeground (1, notification);
        // Not sticky: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind (Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }
}
