/*
 * Main screen that shows the user's login state and badges for feedback, game notices and
 * promotions, and sends taps on to other screens. The badge values come from static fields on
 * PrivilegeApplication. They are read once in doAfterViews and read again each time a broadcast
 * with UPDATE_STATUS_ACTION arrives. Login changes arrive as LoginEvent through EventBus. Both
 * subscriptions are made in doAfterViews and undone in onDestroy, so they last for the activity's
 * lifetime.
 */
package com.quadavan.privilege;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quadavan.privilege.base.BaseActivity;
import com.quadavan.privilege.common.checkversion.AppVersion;
import com.quadavan.privilege.common.utils.ToastUtils;
import com.quadavan.privilege.common.utils.URLs;
import com.quadavan.privilege.feedback.FeedbackActivity_;
import com.quadavan.privilege.gamenotice.GamenoticeActivity_;
import com.quadavan.privilege.login.LoginController;
import com.quadavan.privilege.login.LoginStatus;
import com.quadavan.privilege.login.api.LoginEvent;
import com.quadavan.privilege.renwu.RenwuActivity_;
import com.quadavan.privilege.webview.WebViewActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import de.greenrobot.event.EventBus;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    @ViewById
    SimpleDraweeView icon;

    @ViewById
    TextView name;

    @ViewById
    TextView desc;

    @ViewById
    TextView leftTv;

    @ViewById
    TextView rightTv;

    @ViewById
    TextView yxggTv;

    @ViewById
    TextView yjfkTv;

    @ViewById
    TextView loginout;

    @ViewById
    ImageView huodongIv;


    /**
     * Reads the shared counters again after the application reports a new push message. It only
     * ever shows badges; hiding them is left to the click handlers that clear the counters.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Activity.runOnUiThread runs the Runnable at once when already on the main thread,
            // and otherwise queues it there.
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (PrivilegeApplication.yjfkNumber > 0) {
                        yjfkTv.setVisibility(View.VISIBLE);
                        // Concatenating with an empty string turns the count into text; passing
                        // the int to setText would make it be read as a string resource id.
                        yjfkTv.setText("" + PrivilegeApplication.yjfkNumber);
                    }
                    if (PrivilegeApplication.gameNoticeNumber > 0) {
                        yxggTv.setVisibility(View.VISIBLE);
                        yxggTv.setText("" + PrivilegeApplication.gameNoticeNumber);
                    }
                    if (PrivilegeApplication.huodongNotice) {
                        huodongIv.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    }

    private MyReceiver myReceiver;

    @AfterViews
    void doAfterViews() {
        // The receiver is kept in a field so that onDestroy can unregister the same instance.
        myReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PrivilegeApplication.UPDATE_STATUS_ACTION);
        registerReceiver(myReceiver, filter);
        EventBus.getDefault().register(this);
        // Logged-out state keeps the layout's default name and icon and only hides the logout
        // control.
        if (LoginStatus.getLoginUser().isLogin()) {
            name.setText(LoginStatus.getLoginUser().getUserName());
            icon.setImageResource(R.mipmap.login);
            loginout.setVisibility(View.VISIBLE);
        } else {
            loginout.setVisibility(View.GONE);
        }

        if (PrivilegeApplication.yjfkNumber > 0) {
            yjfkTv.setVisibility(View.VISIBLE);
            yjfkTv.setText("" + PrivilegeApplication.yjfkNumber);
        }
        if (PrivilegeApplication.gameNoticeNumber > 0) {
            yxggTv.setVisibility(View.VISIBLE);
            yxggTv.setText("" + PrivilegeApplication.gameNoticeNumber);
        }
        if (PrivilegeApplication.huodongNotice) {
            huodongIv.setVisibility(View.VISIBLE);
        }

        AppVersion appVersion = new AppVersion(this, false);
        appVersion.checkVersion();
    }

    /**
     * Called by EventBus on the main thread for each posted LoginEvent. Unlike doAfterViews, it
     * also resets the name and icon when logged out, so a logout reverts the header.
     */
    public void onEventMainThread(LoginEvent event) {
        if (LoginStatus.getLoginUser().isLogin()) {
            name.setText(LoginStatus.getLoginUser().getUserName());
            icon.setImageResource(R.mipmap.login);
            loginout.setVisibility(View.VISIBLE);
        } else {
            name.setText("请登陆");
            icon.setImageResource(R.mipmap.nologin);
            loginout.setVisibility(View.GONE);
        }
    }

    @Click
    void icon() {
        // When already logged in, tapping the icon does nothing.
        if (!LoginStatus.getLoginUser().isLogin()) {
            startActivity(LoginController.getLoginIntent(MainActivity.this));
        }
    }

    @Click
    void name() {
        if (!LoginStatus.getLoginUser().isLogin()) {
            startActivity(LoginController.getLoginIntent(MainActivity.this));
        }
    }

    @Click
    void leftTv() {
        // The side labels reuse the same handlers as the tequan and yjrw views.
        tequan();
    }

    @Click
    void rightTv() {
        yjrw();
    }

    @Click
    void loginout() {
        // Only asks for confirmation and calls logout; the header is refreshed by
        // onEventMainThread if a LoginEvent is posted.
        new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("确定退出登录吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginController.getInstance().logout();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Click
    void tequan() {
        // URLs.TEQUAN_URL is set in PrivilegeApplication.onCreate to the test or production
        // address, depending on debug mode.
        WebViewActivity.start(this, URLs.TEQUAN_URL, getResources().getString(R.string.tequan));
    }

    @Click
    void yjrw() {
        // The tasks screen needs a login: a logged-out user gets a toast and the login screen, and
        // the method returns before opening tasks.
        if (!LoginStatus.getLoginUser().isLogin()) {
            ToastUtils.showToast("请先登录");
            startActivity(LoginController.getLoginIntent(MainActivity.this));
            return;
        }
        RenwuActivity_.intent(this).start();
    }

    @Click
    void yxgg() {
        // The badge is hidden and the counter cleared before the list opens, so it stays hidden on
        // return until another broadcast reports a new notice.
        yxggTv.setVisibility(View.GONE);
        PrivilegeApplication.getInstance().clearGamenotic();
        GamenoticeActivity_.intent(this).start();
    }

    @Click
    void huodong() {
        // A null title is passed for this fixed page.
        WebViewActivity.start(this, "http://events.example/act1/",null);
        huodongIv.setVisibility(View.GONE);
        PrivilegeApplication.getInstance().clearHuodongnotice();
    }

    @Click
    void yjfk() {
        // Same order as yxgg: hide the badge and reset the stored count, then open the feedback
        // screen.
        yjfkTv.setVisibility(View.GONE);
        PrivilegeApplication.getInstance().clearYjfkNumber();
        FeedbackActivity_.intent(this).start();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Pairs with the registrations in doAfterViews; without this the receiver would be leaked
        // and EventBus would keep delivering events to a destroyed activity.
        unregisterReceiver(myReceiver);
        EventBus.getDefault().unregister(this);
    }
}
