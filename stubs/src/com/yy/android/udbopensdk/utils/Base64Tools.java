package com.yy.android.udbopensdk.utils;

import java.util.Base64;

/**
 * Stand-in for the sign-in SDK's Base64 helper (standard alphabet, padded).
 */
public class Base64Tools {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
