/*
 * Round-trips a LoginUser through LoginUtils' result intent. It also checks that reading back
 * gives null for a null intent or for one carrying only a user id.
 */
package com.quadavan.privilege.login.internal;

import android.content.Intent;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.login.LoginUser;

import org.junit.Test;

import static org.junit.Assert.*;

public class LoginUtilsTest extends AppTestBase {

    @Test
    public void loginResultCarriesTheUserAndNeedsItsIdNameAndCookie() {
        Intent result = LoginUtils.generateLoginResult(new LoginUser(7, "n", "c=1; ", 50001, "u=2; "));
        LoginUser user = LoginUtils.getLoginResultFromIntent(result);
        assertEquals(7, user.getUserId());
        assertEquals("n", user.getUserName());
        // The cookie read back is the portal cookie followed by the udb cookie.
        assertEquals("c=1; u=2; ", user.getCookie());
        assertEquals(50001, user.getYyuid());
        assertNull(LoginUtils.getLoginResultFromIntent(null));
        assertNull(LoginUtils.getLoginResultFromIntent(new Intent().putExtra("com.duowan.bbs.login.USER_ID", 7)));
    }
}
