/*
 * The handler builds the notification itself. It uses a Push channel on Android 8 and later and
 * the app icon for both icons. Ids are counted from 1 within each process, and builder_id and
 * extra go unused.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.umeng.message.common.UmLog;
import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the push service's message handler: a custom message goes to
 * dealWithCustomMessage, any other is shown as a notification built by getNotification.
 */
public class UmengMessageHandler {

    private static final String TAG = "UmengMessageHandler";
    private static final String CHANNEL_ID = "push";
    private static int nextNotificationId = 1;

    public void handleMessage(Context context, UMessage msg) {
        if ("custom".equals(msg.display_type)) {
            dealWithCustomMessage(context, msg);
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(nextNotificationId++, getNotification(context, msg));
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
        UmLog.i(TAG, "custom message: " + msg.custom);
    }

    public Notification getNotification(Context context, UMessage msg) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setContentTitle(msg.title)
                .setContentText(msg.text)
                .setTicker(msg.ticker)
                .setSmallIcon(getSmallIconId(context, msg))
                .setLargeIcon(getLargeIcon(context, msg))
                .setAutoCancel(true);
        if (PushAgent.getInstance(context).getNotificationPlaySound() == 1) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        return builder.build();
    }

    public Bitmap getLargeIcon(Context context, UMessage msg) {
        return BitmapFactory.decodeResource(context.getResources(), getSmallIconId(context, msg));
    }

    public int getSmallIconId(Context context, UMessage msg) {
        return context.getApplicationInfo().icon;
    }
}
