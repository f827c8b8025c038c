/*
 * Checks StringUtils' cookie helpers: name=value pairs come back each ended by "; ", and
 * getSetCookie builds one Set-Cookie string per cookie and domain.
 */
package com.quadavan.privilege.common.utils;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class StringUtilsTest {

    @Test
    public void cookiePairsEndWithSeparatorAndBecomeOneSetCookiePerDomain() {
        assertEquals("portal_auth=a1; portal_saltkey=s1; ", StringUtils.getUserCookie("a1", "s1"));
        // Surrounding spaces are trimmed, and the empty piece between ";;" and "flag", which has
        // no "=", are both dropped.
        assertEquals("udb_oar=x; yyuid=5; ", StringUtils.getUdbCookie(" udb_oar=x;yyuid=5;; flag"));
        assertEquals(Arrays.asList("a=1; domain=.x.com; path=/", "a=1; domain=.x.cn; path=/",
                        "b=2=3; domain=.x.com; path=/", "b=2=3; domain=.x.cn; path=/"),
                StringUtils.getSetCookie("a=1; b=2=3; =4; ", Arrays.asList(".x.com", ".x.cn")));
    }
}
