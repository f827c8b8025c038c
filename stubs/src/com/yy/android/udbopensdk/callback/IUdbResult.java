package com.yy.android.udbopensdk.callback;

/**
 * Stand-in for the sign-in SDK's result type: every answer the SDK hands to an OnResultListener.
 */
public interface IUdbResult {
}
