/*
 * Builds the site's avatar URL and its cookie strings. splitPairs is the shared parser: it splits
 * on ";", trims each piece, and keeps only pieces that have a name before "=". getUdbCookie and
 * getSetCookie then reshape those pairs.
 */
package com.quadavan.privilege.common.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    private static final String COOKIE_PREFIX = "portal_";

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String getAvatarUrl(int uid, String size) {
        // URLs.HOST is read at call time, so a changed host takes effect at once.
        return "http://" + URLs.HOST + "/uc_server/avatar.php?uid=" + uid + "&size=" + size;
    }

    /**
     * The site's session cookie pairs, each ending with "; ".
     */
    public static String getUserCookie(String auth, String saltkey) {
        // Example: auth "a" and saltkey "s" give "portal_auth=a; portal_saltkey=s; ".
        return COOKIE_PREFIX + "auth=" + auth + "; " + COOKIE_PREFIX + "saltkey=" + saltkey + "; ";
    }

    /**
     * The name=value pairs of the sign-in SDK's cookie string, each ending with "; ".
     */
    public static String getUdbCookie(String cookie) {
        // Example: " x=1; ; flag; y=2" gives "x=1; y=2; ". Pieces without "=" are dropped.
        StringBuilder sb = new StringBuilder();
        for (String pair : splitPairs(cookie)) {
            sb.append(pair).append("; ");
        }
        return sb.toString();
    }

    /**
     * One Set-Cookie value per cookie pair and domain.
     */
    public static List<String> getSetCookie(String cookies, List<String> domains) {
        // Pairs form the outer loop, so all domains for the first pair come before the next pair.
        // Two pairs and three domains make six entries, and an empty domain list gives an empty
        // result.
        List<String> result = new ArrayList<>();
        for (String pair : splitPairs(cookies)) {
            for (String domain : domains) {
                result.add(pair + "; domain=" + domain + "; path=/");
            }
        }
        return result;
    }

    private static List<String> splitPairs(String cookies) {
        List<String> pairs = new ArrayList<>();
        for (String pair : cookies.split(";")) {
            pair = pair.trim();
            // indexOf > 0 drops pieces with no "=" and pieces that start with "=", which have no
            // name.
            if (pair.indexOf('=') > 0) {
                pairs.add(pair);
            }
        }
        return pairs;
    }
}
