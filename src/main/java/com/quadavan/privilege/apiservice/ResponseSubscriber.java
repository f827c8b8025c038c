package com.quadavan.privilege.apiservice;

import android.text.TextUtils;

import com.quadavan.privilege.base.BaseApplication;
import com.quadavan.privilege.common.utils.NetworkUtils;
import com.quadavan.privilege.common.utils.ToastUtils;

import java.io.IOException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

public abstract class ResponseSubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        handle(e);
    }

    public static void handle(Throwable e) {
        if (null != e) {
            String msg;
            // Offline takes priority over the exception's own message, and an empty message falls
            // back to the timeout text.
            if (NetworkUtils.isAvailable()) {
                msg = e.getMessage();
            } else {
                msg = "网络连接不上，请检查网络设置";
            }
            if (TextUtils.isEmpty(msg)) {
                msg = "网络超时";
            }
            // These type checks run last and override the message above: an IOException shows the
            // timeout text unless the device is offline, and an HttpException shows its status, e.g. 404.
            if (e instanceof IOException) {
                if (NetworkUtils.isAvailable()) msg = "网络超时";
            } else if (e instanceof HttpException) {
                msg = "连接服务器出错：" + ((HttpException) e).code();
            }
            ToastUtils.showToast(msg);
        }
        // Stack traces print only when not in production.
        if (!BaseApplication.APP_PRODUCTION) {
            e.printStackTrace();
        }
    }
}
