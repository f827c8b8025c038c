/*
 * Holds the current LoginUser in a static field and posts a LoginUserChangedEvent on every set,
 * even when the user is the same.
 */
package com.quadavan.privilege.login;

import de.greenrobot.event.EventBus;

public class LoginStatus {

    private static LoginUser sLoginUser;

    public static LoginUser getLoginUser() {
        return sLoginUser;
    }

    static void setLoginUser(LoginUser loginUser) {
        sLoginUser = loginUser;
        EventBus.getDefault().post(new LoginUserChangedEvent(loginUser));
    }
}
