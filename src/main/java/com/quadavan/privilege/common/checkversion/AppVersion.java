/*
 * Checks for an update. checkVersion asks the server through ApiService's Api, whose subscriber
 * runs on the main thread, and compares the answer's versionCode with the installed one. A higher
 * server code opens a dialog whose positive button views downloadUrl. Otherwise a toast says the
 * install is newest, but only when showNewest was set.
 */
package com.quadavan.privilege.common.checkversion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.quadavan.privilege.apiservice.ResponseDataSubscriber;
import com.quadavan.privilege.base.bean.ApiService_;
import com.quadavan.privilege.common.utils.PackageUtils;
import com.quadavan.privilege.common.utils.ToastUtils;

/**
 * Asks the server for the newest version and offers it when it is above this install's.
 */
public class AppVersion {

    private final Context context;
    /**
     * Whether to say so when this install is already the newest.
     */
    private final boolean showNewest;

    public AppVersion(Context context, boolean showNewest) {
        this.context = context;
        this.showNewest = showNewest;
    }

    public void checkVersion() {
        ApiService_.getInstance_(context).getApi().checkVersion().subscribe(new ResponseDataSubscriber<UpdateResponse>() {
            @Override
            public void onDataResponse(final UpdateResponse data) {
                // The comparison is strict, so equal codes count as newest. PackageUtils gives 0
                // when its lookup fails, so then any positive server code offers an update. For
                // example, server 2 against installed 1 shows the dialog.
                if (data.versionCode > PackageUtils.getVersionCode(context)) {
                    // The dialog is built on the constructor's context, which also starts the
                    // download intent.
                    new AlertDialog.Builder(context).setTitle("发现新版本 " + data.versionName)
                            .setMessage(data.description)
                            .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ACTION_VIEW on the parsed downloadUrl lets the system pick
                                    // an app that handles the link.
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.downloadUrl)));
                                }
                            })
                            .setNegativeButton("以后再说", null)
                            .show();
                } else if (showNewest) {
                    ToastUtils.showToast("已经是最新版本");
                }
            }
        });
    }
}
