package com.yy.android.udbopensdk.entity;

/**
 * Stand-in for the sign-in SDK's ticket for the site's backend.
 */
public class JumpCode {

    private final byte[] otps;

    public JumpCode(byte[] otps) {
        this.otps = otps;
    }

    public byte[] getOtps() {
        return otps;
    }
}
