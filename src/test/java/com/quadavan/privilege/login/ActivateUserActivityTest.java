/*
 * Follows a password sign-in whose token check answers user_need_activate into the activation
 * screen. The test checks that submitting needs both a nickname and a gender, and that a failed
 * activation toasts the server's text and re-enables the form. A successful activation must pass
 * the new name and portal cookies back to LoginActivity, which then finishes.
 */
package com.quadavan.privilege.login;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadavan.privilege.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActivateUserActivityTest extends LoginTestBase {

    @Test
    public void activationNeedsNicknameAndGenderThenCompletesSignIn() throws Exception {
        serve("/api/verify_token", p -> rsp("user_need_activate", 0, ""));
        // The fake active_user endpoint fails only for the nickname Taken. The first submit
        // therefore takes the error path, and the second succeeds as uid 9, giving auth au9 and
        // saltkey sk9.
        serve("/api/active_user", p -> "Taken".equals(p.get("usernamenew"))
                ? "{\"Message\":{\"messageval\":\"active_user_failed\",\"messagestr\":\"nickname is taken\"}}"
                : rsp("active_user_succeed", 9, p.get("usernamenew")));
        LoginActivity login = startLogin();
        submit(login, "alice", "alice123");
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        ActivateUserActivity activity = Robolectric.buildActivity(ActivateUserActivity.class, started.intent).setup().get();
        View submit = activity.findViewById(R.id.btn_submit);
        EditText nickname = activity.findViewById(R.id.et_nickname);
        nickname.setText("Taken");
        // A nickname alone keeps submit disabled until a gender is picked from the popup window.
        assertFalse(submit.isEnabled());
        activity.findViewById(R.id.tv_gender).performClick();
        latestWindow(activity).findViewById(R.id.tv_female).performClick();
        assertEquals("女", ((TextView) activity.findViewById(R.id.tv_gender)).getText().toString());
        assertTrue(submit.isEnabled());

        submit.performClick();
        // The button is disabled while the request is in flight.
        assertFalse(submit.isEnabled());
        waitFor(() -> "nickname is taken".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(submit.isEnabled() && nickname.isEnabled());

        nickname.setText("Ann");
        submit.performClick();
        waitFor(activity::isFinishing);
        // The female choice is sent as gendernew 2.
        assertEquals("2", requests.get(requests.size() - 1).get("gendernew"));
        // Robolectric does not deliver activity results by itself, so the activation result is
        // handed to the login screen by hand.
        shadowOf(login).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals("Ann", LoginStatus.getLoginUser().getUserName());
        assertTrue(LoginStatus.getLoginUser().getCookie().contains("portal_saltkey=sk9; udb_oar="));
    }
}
