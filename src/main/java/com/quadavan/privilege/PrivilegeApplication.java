/*
 * Sets up the whole app and holds the notification counters that the screens share. onCreate
 * starts Fresco, login, UI helpers and the push agent, chooses the portal URL, and reloads three
 * persisted counters. It then installs the push handlers. Each custom push message is handled on
 * the main thread and sorted into feedback, promotion or game notice. The matching counter is
 * raised and saved, feedback and game-notice items are stored in their local database, and
 * UPDATE_STATUS_ACTION is broadcast so MainActivity can refresh its badges. The clear methods
 * reset both the static field and its stored value.
 */
package com.quadavan.privilege;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.quadavan.privilege.base.BaseApplication;
import com.quadavan.privilege.common.utils.SharedPrefUtils;
import com.quadavan.privilege.common.utils.UIUtils;
import com.quadavan.privilege.common.utils.URLs;
import com.quadavan.privilege.feedback.db.TasksManagerDBController;
import com.quadavan.privilege.feedback.model.FeedbackItem;
import com.quadavan.privilege.gamenotice.db.GamenoticeDBController;
import com.quadavan.privilege.gamenotice.model.GamenoticeItem;
import com.quadavan.privilege.login.LoginController;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.common.UmLog;
import com.umeng.message.entity.UMessage;

import java.util.Map;

public class PrivilegeApplication extends BaseApplication {

    public static final String APP_ID = "privilege";
    /**
     * Preference keys under which the three static fields below are persisted across restarts.
     */
    private static final String YJFK_NUMBER = "yjfkNumber";
    private static final String GAMENOTICE_NUMBER = "gamenoticeNumber";
    private static final String HUODONG_NOTICE = "huodong_notice";

    /**
     * Set in onCreate; getInstance and getHandler return null before that has run.
     */
    private static PrivilegeApplication instance = null;
    private static Handler uiHandler = null;
    /**
     * Sender name written on feedback items created from push messages.
     */
    public static String system_user = "系统用户";
    private PushAgent mPushAgent;

    /**
     * Device token from push registration; it stays null until onSuccess runs, so feedback stored
     * before then gets a null to_user.
     */
    public static String token;
    private static final String TAG = PrivilegeApplication.class.getName();
    public static final String UPDATE_STATUS_ACTION = "com.umeng.message.action.UPDATE_STATUS";

    /**
     * Read by MainActivity and written on the main thread, through uiHandler, by the message
     * handler and the clear methods.
     */
    public static int yjfkNumber = 0;
    public static int gameNoticeNumber = 0;
    public static boolean huodongNotice = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of setup, so getInstance already works during it.
        instance = this;
        // Bound to the main looper, so anything posted to it runs on the UI thread.
        uiHandler = new Handler(Looper.getMainLooper());
        Fresco.initialize(instance);
        LoginController.init(this);
        UIUtils.init(this);
        mPushAgent = PushAgent.getInstance(this);
        if (APP_DEBUG) {
            URLs.TEQUAN_URL = "http://test.portal.example/index";
            mPushAgent.setDebugMode(true);
        } else {
            URLs.TEQUAN_URL = "http://portal.example/index";
            mPushAgent.setDebugMode(false);
        }
        // Defaults of 0 and false apply when nothing has been stored yet or after a clear method
        // removed the key.
        yjfkNumber = SharedPrefUtils.get(YJFK_NUMBER, 0);
        gameNoticeNumber = SharedPrefUtils.get(GAMENOTICE_NUMBER, 0);
        huodongNotice = SharedPrefUtils.get(HUODONG_NOTICE, false);
        mPushAgent.setNotificationPlaySound(1);
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            /**
             * 自定义消息的回调方法
             * */
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                // All counter updates, database inserts and the broadcast run in this posted
                // Runnable on the main thread, so they happen one after another.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        boolean isClickOrDismissed = true;
                        if(isClickOrDismissed) {
                            //自定义消息的点击统计
                            UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
                        } else {
                            //自定义消息的忽略统计
                            UTrack.getInstance(getApplicationContext()).trackMsgDismissed(msg);
                        }
                        Map<String, String> map = msg.extra;
                        // Sorting rule: no extras means feedback. A non-empty "type" extra means a
                        // promotion. Any other extras, such as only "title" and "gameUrl", mean a
                        // game notice.
                        if (map == null) {
                            // Incremented, then saved at once so the badge survives a restart; for
                            // example a stored 2 becomes 3 and 3 is written back.
                            yjfkNumber++;
                            SharedPrefUtils.put(YJFK_NUMBER, yjfkNumber);
                            FeedbackItem feedbackItem = new FeedbackItem();
                            feedbackItem.create_time = System.currentTimeMillis();
                            feedbackItem.text = msg.custom;
                            feedbackItem.is_read = 0;
                            feedbackItem.from_user = system_user;
                            feedbackItem.to_user = token;
                            TasksManagerDBController dbController = new TasksManagerDBController();
                            dbController.addTask(feedbackItem);
                        } else {
                            String type = map.get("type");
                            //优惠活动
                            if (type != null && !type.equals("")) {
                                // Promotions only set a flag, not a count, so repeated promotion
                                // messages leave it true and add nothing to any database.
                                huodongNotice = true;
                                SharedPrefUtils.put(HUODONG_NOTICE, huodongNotice);
                            } else {
                                gameNoticeNumber++;
                                SharedPrefUtils.put(GAMENOTICE_NUMBER, gameNoticeNumber);
                                // Extras that are missing leave the matching item fields null.
                                String gameUrl = map.get("gameUrl");
                                String wealUrl = map.get("wealUrl");
                                String title = map.get("title");
                                GamenoticeItem item = new GamenoticeItem();
                                item.title = title;
                                item.text = msg.custom;
                                item.is_read = 0;
                                item.game_url = gameUrl;
                                item.weal_url = wealUrl;
                                item.create_time = System.currentTimeMillis();
                                GamenoticeDBController dbController = new GamenoticeDBController();
                                dbController.addItem(item);
                            }
                        }
                        // Sent for every custom message whatever its kind, so MyReceiver re-reads
                        // all three values.
                        sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
                    }

                });

            }

            /**
             * 自定义通知栏样式的回调方法
             * */
            @Override
            public Notification getNotification(Context context, UMessage msg) {
                // Messages with builder_id 1 get the custom notification_view layout filled with
                // title, text and icons; every other id uses the SDK's default notification.
                switch (msg.builder_id) {
                    case 1:
                        Notification.Builder builder = new Notification.Builder(context);
                        RemoteViews myNotificationView = new RemoteViews(context.getPackageName(),
                                R.layout.notification_view);
                        myNotificationView.setTextViewText(R.id.notification_title, msg.title);
                        myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                        myNotificationView.setImageViewBitmap(R.id.notification_large_icon, getLargeIcon(context, msg));
                        myNotificationView.setImageViewResource(R.id.notification_small_icon,
                                getSmallIconId(context, msg));
                        builder.setContent(myNotificationView)
                                .setSmallIcon(getSmallIconId(context, msg))
                                .setTicker(msg.ticker)
                                .setAutoCancel(true);

                        return builder.getNotification();
                    default:
                        //其他builder_id使用默认样式。
                        return super.getNotification(context, msg);
                }
            }
        };
        mPushAgent.setMessageHandler(messageHandler);

        // For custom click actions, the message's custom payload is shown as a long toast.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);
        // Registration is asynchronous; on success the device token is saved in the static token
        // field, and on failure the two failure strings are logged.
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                token = deviceToken;
                Log.v("====+", token);
            }

            @Override
            public void onFailure(String s, String s1) {
                UmLog.i(TAG, "register failed: " + s + " " +s1);
            }
        });

    }

    /**
     * Looks up this app's own package info. If the lookup throws NameNotFoundException, the stack
     * trace is printed and an empty PackageInfo is returned, so callers never receive null.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo pi = null;

        try {
            PackageManager pm = this.getPackageManager();
            pi = pm.getPackageInfo(this.getPackageName(), 0);

            return pi;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        if (pi == null) {
            pi = new PackageInfo();
        }
        return pi;
    }

    public static PrivilegeApplication getInstance() {
        return instance;
    }

    public static Handler getHandler() {
        return uiHandler;
    }

    /**
     * Resets the in-memory count and removes the stored key, so the next onCreate reads 0. It
     * sends no broadcast; callers such as MainActivity hide the badge themselves.
     */
    public void clearYjfkNumber() {
       yjfkNumber = 0;
        SharedPrefUtils.remove(YJFK_NUMBER);
    }

    /**
     * Same pattern for the game-notice count.
     */
    public void clearGamenotic() {
        gameNoticeNumber = 0;
        SharedPrefUtils.remove(GAMENOTICE_NUMBER);
    }

    /**
     * Same pattern for the promotion flag, which reads back as false after removal.
     */
    public void clearHuodongnotice() {
        huodongNotice = false;  
        SharedPrefUtils.remove(HUODONG_NOTICE);
    }

}
