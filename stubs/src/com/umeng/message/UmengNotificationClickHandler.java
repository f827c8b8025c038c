package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.common.UmLog;
import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the push service's notification click handler: a clicked notification that carries
 * a custom payload goes to dealWithCustomAction, any other opens the app.
 */
public class UmengNotificationClickHandler {

    private static final String TAG = "UmengNotificationClickHandler";

    public void handleMessage(Context context, UMessage msg) {
        UTrack.getInstance(context).trackMsgClick(msg);
        if (msg.custom != null && msg.custom.length() > 0) {
            dealWithCustomAction(context, msg);
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void dealWithCustomAction(Context context, UMessage msg) {
        UmLog.i(TAG, "custom action: " + msg.custom);
    }
}
