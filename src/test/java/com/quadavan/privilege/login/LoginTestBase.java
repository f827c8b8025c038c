package com.quadavan.privilege.login;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.R;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the login tests: the login backend's answers, the login form, the latest popup. */
abstract class LoginTestBase extends AppTestBase {

    /** The Rsp JSON that ApiClient2 reads, with the member's Variables. */
    static String rsp(String messageval, int uid, String name) {
        return "{\"Message\":{\"messageval\":\"" + messageval + "\",\"messagestr\":\"" + messageval + " text\"},\"Variables\":"
                + "{\"member_uid\":" + uid + ",\"member_username\":\"" + name + "\",\"auth\":\"au" + uid + "\",\"saltkey\":\"sk" + uid + "\"}}";
    }

    /** Signs in users uid (yyuid 50000 + uid) one after the other, as LoginActivity does. */
    static void login(int... uids) {
        for (int uid : uids) {
            LoginController.getInstance().login(new LoginUser(uid, "u" + uid, "portal_auth=au" + uid + "; ", 50000 + uid, "udb_oar=o" + uid + "; "));
        }
    }

    static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Fills the form and taps the login button; the SDK answers on the main looper. */
    static void submit(LoginActivity activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window added last, e.g. a PopupWindow's. */
    static View latestWindow(Activity activity) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return views.get(views.size() - 1);
    }
}
