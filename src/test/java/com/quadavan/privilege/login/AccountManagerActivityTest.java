/*
 * Drives the account manager screen under Robolectric. With two stored accounts it checks that
 * picking the other row and confirming in its popup switches the signed-in user, and that adding
 * an account closes the list only when login returns OK. It also checks that deleting the current
 * account, or tapping log out, signs the user out and starts LoginActivity for a result. Accounts
 * come from the shared login helper, which signs them in in order, so the last uid becomes
 * current.
 */
package com.quadavan.privilege.login;

import android.view.ViewGroup;

import com.quadavan.privilege.R;
import com.quadavan.privilege.login.internal.LoginUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountManagerActivityTest extends LoginTestBase {

    /**
     * Builds the screen from the intent LoginController hands out and runs setup, so the account
     * rows exist before any assertion.
     */
    private static AccountManagerActivity start() {
        return Robolectric.buildActivity(AccountManagerActivity.class,
                LoginController.getAccountManagerIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    private static ViewGroup rows(AccountManagerActivity activity) {
        return activity.findViewById(R.id.ll_account);
    }

    /**
     * Consumes the next activity started for result, so a later call sees the one after it, and
     * checks that it targets LoginActivity.
     */
    private static void assertOpensLogin(AccountManagerActivity activity) {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    }

    @Test
    public void switchesAccountAndAddAccountClosesListWhenUserComesBack() {
        login(7, 8);
        AccountManagerActivity activity = start();
        // login(7, 8) leaves user 8 current, so row 1 carries the selected current marker and row
        // 0 is user 7.
        assertEquals(2, rows(activity).getChildCount());
        assertTrue(rows(activity).getChildAt(1).findViewById(R.id.iv_current).isSelected());
        rows(activity).getChildAt(0).performClick();
        latestWindow(activity).findViewById(R.id.tv_confirm).performClick();
        assertEquals(7, LoginStatus.getLoginUser().getUserId());
        assertTrue(activity.isFinishing());

        AccountManagerActivity adding = start();
        adding.findViewById(R.id.rl_account_add).performClick();
        ShadowActivity.IntentForResult login = shadowOf(adding).getNextStartedActivityForResult();
        // A cancelled login leaves the list open; only the OK result carrying user 9 finishes it.
        shadowOf(adding).receiveResult(login.intent, RESULT_CANCELED, null);
        assertFalse(adding.isFinishing());
        shadowOf(adding).receiveResult(login.intent, RESULT_OK, LoginUtils.generateLoginResult(new LoginUser(9, "u9", "", 0, null)));
        assertTrue(adding.isFinishing());
    }

    @Test
    public void deletingCurrentAccountOrLoggingOutLogsOutAndOpensLogin() {
        login(7, 8);
        AccountManagerActivity activity = start();
        // The first tv_edit tap enters edit mode, so the row click marks user 8 for deletion
        // instead of switching; the second tap applies the deletion.
        activity.findViewById(R.id.tv_edit).performClick();
        rows(activity).getChildAt(1).performClick();
        assertTrue(rows(activity).getChildAt(1).findViewById(R.id.iv_edit).isSelected());
        activity.findViewById(R.id.tv_edit).performClick();
        assertEquals(1, rows(activity).getChildCount());
        assertFalse(LoginStatus.getLoginUser().isLogin());
        assertOpensLogin(activity);

        login(7);
        AccountManagerActivity other = start();
        other.findViewById(R.id.ll_logout).performClick();
        assertFalse(LoginStatus.getLoginUser().isLogin());
        // Logging out from this screen also removes the last stored account, so the controller
        // reports no list at all.
        assertNull(LoginController.getInstance().loadAccountList());
        assertOpensLogin(other);
    }
}
