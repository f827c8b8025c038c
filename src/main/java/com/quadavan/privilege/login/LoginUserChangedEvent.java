/*
 * Event carrying the user that LoginStatus has just set as current.
 */
package com.quadavan.privilege.login;

/**
 * 用户登录状态、用户信息变化事件
 */
public class LoginUserChangedEvent {
    public final LoginUser loginUser;

    public LoginUserChangedEvent(LoginUser loginUser) {
        this.loginUser = loginUser;
    }
}
