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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginControllerTest extends LoginTestBase {

    @Test
    public void logoutFromMainScreenForgetsAccountAndClearsCookies() throws Exception {
        serve("/upgrade/checkVersion.do", p -> "{\"code\":0,\"data\":{\"versionCode\":2}}");
        LoginController controller = LoginController.getInstance();
        controller.login(user(7, 50001));
        controller.login(user(8, 50002));
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        TextView name = main.findViewById(R.id.name);
        assertEquals("u8", name.getText().toString());

        main.findViewById(R.id.loginout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LoginStatus.getLoginUser().isLogin());
        assertEquals(1, controller.loadAccountList().size());
        assertEquals(7, controller.loadAccountList().get(0).getUserId());
        assertNull(android.webkit.CookieManager.getInstance().getCookie("duowan.com"));
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
        assertEquals("请登陆", name.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.loginout).getVisibility());
    }

    @Test
    public void shortcutLoginStoresNewSignInCookieForUserAndAccount() throws Exception {
        OpenUdbSdk.INSTANCE.LoginWithPassword("alice", "alice123", null, null, null, new OnResultListener() {
            public void onResult(IUdbResult result) {
            }

            public void onFail(String failMsg) {
            }
        });
        LoginController controller = LoginController.getInstance();
        controller.login(user(7, 50001));
        controller.shortcutLogin();
        waitFor(() -> !LoginStatus.getLoginUser().getUdbCookie().equals("udb_oar=o7; "));
        String cookie = LoginStatus.getLoginUser().getUdbCookie();
        assertTrue(cookie, cookie.matches("udb_oar=\\w+; yyuid=50001; "));
        assertEquals(cookie, controller.loadAccountList().get(0).getUdbCookie());
        assertEquals(cookie, RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).getString("udbCookie", null));
    }

    @Test
    public void accountListReplacesInPlaceDeletesAndDropsEmptyList() {
        LoginController controller = LoginController.getInstance();
        controller.login(user(7, 50001));
        controller.login(user(8, 50002));
        controller.login(new LoginUser(7, "renamed", "", 50001, null));
        assertEquals("renamed", controller.loadAccountList().get(0).getUserName());
        assertEquals(8, controller.loadAccountList().get(1).getUserId());

        controller.deleteFromAccountList(new HashSet<>(Arrays.asList(7, 99)));
        assertEquals(1, controller.loadAccountList().size());
        controller.deleteFromAccountList(new HashSet<>(Arrays.asList(8)));
        assertNull(controller.loadAccountList());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).contains("accountList"));
        assertNotEquals(0, LoginStatus.getLoginUser().getUserId());
    }
}
