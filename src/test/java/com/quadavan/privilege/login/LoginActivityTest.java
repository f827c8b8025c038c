/*
 * Exercises the login screen against fake backend endpoints. The cases are a password sign-in that
 * is rejected and then accepted, the picture, mobile token, hardware token and SMS second steps,
 * and the register and forgotten password links. A successful sign-in is judged by its effects:
 * the result intent, the stored account list, both cookie stores, the verify_token request, and
 * the main screen's name, icon and logout row.
 */
package com.quadavan.privilege.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadavan.privilege.MainActivity_;
import com.quadavan.privilege.R;
import com.quadavan.privilege.login.internal.LoginUtils;
import com.quadavan.privilege.webview.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Base64;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends LoginTestBase {

    @Test
    public void passwordSignInStoresUserAndShowsItOnMainScreen() throws Exception {
        serve("/upgrade/checkVersion.do", p -> "{\"code\":0,\"data\":{\"versionCode\":2}}");
        serve("/api/verify_token", p -> rsp("verify_token_succeed", 7, "Alice"));
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        LoginActivity activity = startLogin();
        View button = activity.findViewById(R.id.btn_login);
        ((EditText) activity.findViewById(R.id.et_account)).setText("alice");
        // With the password still empty the login button stays disabled.
        assertFalse(button.isEnabled());
        // The wrong password gets the error toast, and the screen stays open with the button
        // enabled for another try.
        submit(activity, "alice", "wrong");
        assertEquals("帐号或密码错误 (wrong account or password)", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled() && !activity.isFinishing());

        submit(activity, "alice", "alice123");
        waitFor(activity::isFinishing);
        Map<String, String> verify = requests.get(requests.size() - 1);
        // appToken is Base64 text whose decoded form starts with the request's yyuid and a colon.
        assertTrue(new String(Base64.getDecoder().decode(verify.get("appToken"))).startsWith(verify.get("yyuid") + ":"));
        assertEquals(7, LoginUtils.getLoginResultFromIntent(shadowOf(activity).getResultIntent()).getUserId());
        assertEquals("Alice", LoginController.getInstance().loadAccountList().get(0).getUserName());
        // Joins the WebView cookie string with the java.net cookie store's list, so one regex can
        // check both. It checks that portal_auth au7 from the verify_token answer reached both
        // stores, along with the udb_oar and yyuid 50001 cookies.
        String cookies = android.webkit.CookieManager.getInstance().getCookie("duowan.com")
                + ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies();
        assertTrue(cookies, cookies.matches("portal_auth=au7; .*udb_oar=.*\\[portal_auth=au7, .*yyuid=50001.*"));

        // The main screen was built before the sign-in and now shows Alice, so it picks up the new
        // user without being recreated.
        assertEquals("Alice", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(R.mipmap.login, shadowOf(((ImageView) main.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginout).getVisibility());
    }

    @Test
    public void secondStepsShowTheirCodeRowAndCompleteSignIn() throws Exception {
        // The fake verify_token derives the user id as yyuid minus 50000, so each id shows which
        // account signed in: bob 2, carol 3, dave 4, erin 5.
        serve("/api/verify_token", p -> rsp("verify_token_succeed", Integer.parseInt(p.get("yyuid")) - 50000, "u"));
        LoginActivity bob = startLogin();
        submit(bob, "bob", "bob123");
        // Bob's sign-in asks for a picture code. Tapping the picture fetches a new one, and the
        // wait ends once a different Drawable is set.
        ImageView picture = bob.findViewById(R.id.iv_code);
        Drawable first = picture.getDrawable();
        picture.performClick();
        waitFor(() -> picture.getDrawable() != first);
        assertEquals(View.VISIBLE, bob.findViewById(R.id.ll_code).getVisibility());
        ((EditText) bob.findViewById(R.id.et_code)).setText("k7m2");
        bob.findViewById(R.id.btn_login).performClick();
        waitFor(bob::isFinishing);
        assertEquals(2, LoginStatus.getLoginUser().getUserId());

        // Each row holds the account, its code, the hint the code field must show and the expected
        // user id. Only erin's SMS step (id 5) shows the send-code view, and its tap must produce
        // the success toast before the code is typed.
        Object[][] steps = {{"carol", "135790", R.string.code_mobile_token_hint, 3}, {"dave", "246802", R.string.code_hw_token_hint, 4},
                {"erin", "864213", R.string.code_sms_hint, 5}};
        for (Object[] step : steps) {
            LoginActivity activity = startLogin();
            submit(activity, (String) step[0], step[0] + "123");
            EditText code = activity.findViewById(R.id.et_code);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_code).getVisibility());
            assertEquals(activity.getString((Integer) step[2]), code.getHint().toString());
            View sms = activity.findViewById(R.id.tv_code);
            assertEquals(step[3].equals(5) ? View.VISIBLE : View.GONE, sms.getVisibility());
            if (step[3].equals(5)) {
                sms.performClick();
                waitFor(() -> "成功".equals(ShadowToast.getTextOfLatestToast()));
            }
            code.setText((String) step[1]);
            activity.findViewById(R.id.btn_login).performClick();
            waitFor(activity::isFinishing);
            assertEquals(step[3], LoginStatus.getLoginUser().getUserId());
        }
    }

    @Test
    public void registerAndForgotPasswordOpenTheWebScreen() {
        LoginActivity activity = startLogin();
        // Each pair is a link's view id and the string resource the web screen must receive as its
        // title; both links must open an https address.
        for (int[] link : new int[][]{{R.id.tv_register, R.string.register}, {R.id.tv_forget_password, R.string.forget_password}}) {
            activity.findViewById(link[0]).performClick();
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("url").startsWith("https://"));
            assertEquals(activity.getString(link[1]), web.getStringExtra("title"));
        }
    }
}
