/*
 * Keeps the app running as a connected-device foreground service, with a persistent notification
 * that reopens MainActivity when tapped. On creation it posts that notification and registers a
 * local receiver that brings MainActivity forward when one custom action arrives. onDestroy
 * unregisters that receiver. The service cannot be bound, and it asks to be restarted if the
 * system kills it.
 */
package com.xm.backcarmonitor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xm.backcarmonitor.MainActivity;
import com.xm.backcarmonitor.R;

public class ForegroundService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ONE_ID = "backcamera";
    private BroadcastReceiver broadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        initNotification();
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.example.MY_ACTION".equals(intent.getAction())) {
                    // 在这里启动您的Activity
                    Intent activityIntent = new Intent(context, MainActivity.class);
                    // NEW_TASK is needed because the start comes from a non-activity context;
                    // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a
                    // second copy.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.example.MY_ACTION");
        // Because it is registered with LocalBroadcastManager, only broadcasts sent inside this
        // process through the same manager reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void initNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent resultPending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                .setContentIntent(resultPending)
                .setSmallIcon(R.mipmap.appicon)
                .setContentTitle(getString(R.string.foreground_service_notification_title))
                .setContentText(getString(R.string.foreground_service_notification_content))
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        // On Android 8 and later, the channel's importance (here the minimum) governs how the
        // notification is shown, not the builder's priority.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, "服务常驻通知", NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(notificationChannel);
        builder.setChannelId(CHANNEL_ONE_ID);
        Notification notification = builder.build();
        // The assignment replaces any flags the builder set and leaves only FLAG_NO_CLEAR, so the
        // user cannot swipe the notification away.
        notification.flags = Notification.FLAG_NO_CLEAR;
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    /**
     * With START_STICKY the system recreates the service after killing it and may call this again
     * with a null intent, which this method never reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //防止系统回收
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreate so it does not outlive the service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
