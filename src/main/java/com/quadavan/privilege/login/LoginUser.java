/*
 * A single account record, kept in preferences and serialized by Gson under the names in
 * @SerializedName. A user counts as logged in only when userId is above 0, so the no-argument
 * instance is logged out.
 */
package com.quadavan.privilege.login;

import com.google.gson.annotations.SerializedName;

public class LoginUser {
    @SerializedName("userId")
    private int userId;
    @SerializedName("userName")
    private String userName;
    @SerializedName("userCookie")
    private String userCookie;
    @SerializedName("yyuid")
    private long yyuid;
    @SerializedName("udbCookie")
    private String udbCookie;

    public LoginUser() {
    }

    public LoginUser(int userId, String userName, String userCookie, long yyuid, String udbCookie) {
        this.userId = userId;
        this.userName = userName;
        this.userCookie = userCookie;
        this.yyuid = yyuid;
        this.udbCookie = udbCookie;
    }

    public boolean isLogin() {
        return userId > 0;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserCookie() {
        return userCookie;
    }

    public long getYyuid() {
        return yyuid;
    }

    public String getUdbCookie() {
        // A null udbCookie reads as an empty string here and in getCookie.
        return udbCookie == null ? "" : udbCookie;
    }

    public void setUdbCookie(String udbCookie) {
        this.udbCookie = udbCookie;
    }

    /**
     * Joins the two cookie strings with no separator between them.
     */
    public String getCookie() {
        return userCookie + (udbCookie == null ? "" : udbCookie);
    }
}
