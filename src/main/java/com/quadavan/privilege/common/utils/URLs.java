package com.quadavan.privilege.common.utils;

/**
 * Server addresses; not final, so the start and the tests can point them elsewhere.
 */
public class URLs {

    /**
     * The site's host name, sent as the Host header of the login backend's requests.
     */
    public static String HOST = "portal.example";
    public static String TEQUAN_URL = "http://" + HOST + "/index";
    /**
     * Base address of the app API; Retrofit needs the trailing "/".
     */
    public static String API_URL = "http://" + HOST + "/";
    public static String VERIFY_TOKEN = "http://" + HOST + "/api/verify_token";
    public static String ACTIVE_USER = "http://" + HOST + "/api/active_user";
}
