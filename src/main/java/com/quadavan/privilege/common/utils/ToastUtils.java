package com.quadavan.privilege.common.utils;

import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows a short toast; posted onto the main thread, so it may be called from any thread.
     */
    public static void showToast(final String msg) {
        UIUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UIUtils.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
