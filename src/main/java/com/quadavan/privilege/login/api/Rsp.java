/*
 * Maps the server's JSON envelope with Gson, whose field names must match the JSON keys exactly,
 * capitals included. Variables carries session data such as the member id and the form hash.
 */
package com.quadavan.privilege.login.api;

/**
 * API返回的基本数据
 */
public class Rsp<T extends Rsp.Variables> {

    public static final String TO_LOGIN = "to_login";

    public String Charset;

    public static class Variables {
        public int member_uid;
        public String cookiepre;
        public String formhash;
        public String member_username;
        public String saltkey;
        public String auth;
        public int readaccess;
        public int groupid;
        public String ismoderator;
        public int newpm;
        public int newnotice;
    }

    public Message Message;
    public T Variables;
    public String Version;

    public static class Message {
        public String messageval;
        public String messagestr;
    }

    /**
     * True only when a Message exists and its messageval is exactly to_login.
     */
    public boolean needLogin() {
        return Message != null && TO_LOGIN.equals(Message.messageval);
    }

}
