/*
 * Checks LoginController's account handling. Logging out through the main screen's confirm dialog
 * signs the user out, empties both cookie stores and resets the header, yet keeps the account
 * stored. shortcutLogin puts a fresh udb cookie into the user, the account list and the login
 * preferences. login and deleteFromAccountList replace a known id in place, and drop the
 * preference key once the list is empty.
 */
package com.quadavan.privilege.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.quadavan.privilege.MainActivity_;
import com.quadavan.privilege.R;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginControllerTest extends LoginTestBase {

    @Test
    public void logoutFromMainScreenForgetsAccountAndClearsCookies() throws Exception {
        serve("/upgrade/checkVersion.do", p -> "{\"code\":0,\"data\":{\"versionCode\":2}}");
        login(7, 8);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        TextView name = main.findViewById(R.id.name);
        // login(7, 8) leaves user 8 current, whose helper-made name is u8.
        assertEquals("u8", name.getText().toString());

        main.findViewById(R.id.loginout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the dialog click posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LoginStatus.getLoginUser().isLogin());
        // The list still starts with user 7, so this logout keeps the stored accounts.
        assertEquals(7, LoginController.getInstance().loadAccountList().get(0).getUserId());
        assertNull(android.webkit.CookieManager.getInstance().getCookie("duowan.com"));
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
        assertEquals("请登陆", name.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.loginout).getVisibility());
    }

    @Test
    public void shortcutLoginStoresNewSignInCookieForUserAndAccount() throws Exception {
        // Signs alice in through the SDK before the controller call; the listener ignores the
        // answer, and the later wait covers the delay.
        OpenUdbSdk.INSTANCE.LoginWithPassword("alice", "alice123", null, null, null, new OnResultListener() {
            public void onResult(IUdbResult result) {
            }

            public void onFail(String failMsg) {
            }
        });
        login(1);
        LoginController controller = LoginController.getInstance();
        controller.shortcutLogin();
        // The helper stored udb_oar=o1; for user 1, so the wait ends as soon as shortcutLogin
        // writes any other cookie.
        waitFor(() -> !LoginStatus.getLoginUser().getUdbCookie().equals("udb_oar=o1; "));
        String cookie = LoginStatus.getLoginUser().getUdbCookie();
        assertTrue(cookie, cookie.matches("udb_oar=\\w+; yyuid=50001; "));
        assertEquals(cookie, controller.loadAccountList().get(0).getUdbCookie());
        assertEquals(cookie, RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).getString("udbCookie", null));
    }

    @Test
    public void accountListReplacesInPlaceDeletesAndDropsEmptyList() {
        login(7, 8);
        LoginController controller = LoginController.getInstance();
        // Logging in an id already in the list replaces that entry where it stands, so user 7
        // stays first under its new name.
        controller.login(new LoginUser(7, "renamed", "", 50001, null));
        assertEquals("renamed", controller.loadAccountList().get(0).getUserName());

        // Ids not in the list, such as 99, are ignored.
        controller.deleteFromAccountList(new HashSet<>(Arrays.asList(7, 99)));
        assertEquals(8, controller.loadAccountList().get(0).getUserId());
        controller.deleteFromAccountList(new HashSet<>(Arrays.asList(8)));
        // Deleting the last account makes loadAccountList return null and removes the accountList
        // key from the login preferences.
        assertNull(controller.loadAccountList());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).contains("accountList"));
    }
}
