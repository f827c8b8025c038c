package com.yy.android.udbopensdk.callback;

/**
 * Stand-in for the sign-in SDK's result listener, called on the main thread.
 */
public interface OnResultListener {

    void onResult(IUdbResult result);

    void onFail(String failMsg);
}
