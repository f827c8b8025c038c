/*
 * The context is ignored, and nothing is sent to Umeng.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.common.UmLog;
import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the push service's message statistics: each report is a log line.
 */
public class UTrack {

    private static final String TAG = "UTrack";
    private static UTrack instance;

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage msg) {
        UmLog.i(TAG, "message clicked: " + msg.custom);
    }

    public void trackMsgDismissed(UMessage msg) {
        UmLog.i(TAG, "message dismissed: " + msg.custom);
    }
}
