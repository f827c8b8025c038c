package com.yy.android.udbopensdk;

/**
 * Stand-in for the sign-in SDK's settings: it keeps the app id and the answer timeout (the
 * stand-in answers locally, so nothing waits on it).
 */
public enum UdbConfig {
    INSTANCE;

    String appId;
    long rcvTimeOut;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRcvTimeOut(long rcvTimeOut) {
        this.rcvTimeOut = rcvTimeOut;
    }
}
