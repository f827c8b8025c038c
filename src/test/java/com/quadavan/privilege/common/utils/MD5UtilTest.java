/*
 * Checks that MD5Util.md5 returns the digest as 32 lowercase hex digits, with the Chinese input
 * covering text hashed from its UTF-8 bytes.
 */
package com.quadavan.privilege.common.utils;

import com.quadavan.privilege.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MD5UtilTest extends AppTestBase {

    @Test
    public void md5IsLowercaseHexOfUtf8() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.md5("abc"));
        assertEquals("9c1b276b980d2d1706d63750240f1191", MD5Util.md5("领取"));
    }
}
