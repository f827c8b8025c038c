/*
 * Robolectric tests of MainActivity_'s main screen, built on AppTestBase's local server. openMain
 * first serves the version check with a versionCode 2 answer and then sets up the activity.
 * clickAndGetStarted clicks a view, drains the main looper and reads the class name of the next
 * started activity. The tests cover the logged-out labels, the badge buttons fed by push messages,
 * the page opened by the tequan and left views, and which buttons lead to LoginActivity before and
 * after a user is stored.
 */
package com.quadavan.privilege;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.quadavan.privilege.common.utils.URLs;
import com.quadavan.privilege.feedback.FeedbackActivity_;
import com.quadavan.privilege.gamenotice.GamenoticeActivity_;
import com.quadavan.privilege.login.LoginActivity;
import com.quadavan.privilege.login.LoginController;
import com.quadavan.privilege.renwu.RenwuActivity_;
import com.quadavan.privilege.webview.WebViewActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    private MainActivity_ openMain() throws Exception {
        // serve must run before setup, because it points URLs at the local server that the
        // activity's requests then reach.
        serve("/upgrade/checkVersion.do", p -> "{\"code\":0,\"data\":{\"versionCode\":2}}");
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the intent this
     * click started, or null when the click started none.
     */
    private String clickAndGetStarted(MainActivity_ main, View view) {
        view.performClick();
        // Idling runs whatever the click posted to the main thread before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launchWithNothingStoredShowsLoggedOutMainScreen() throws Exception {
        MainActivity_ activity = openMain();
        // Waiting for the single version-check request lets the assertions see the screen after
        // that answer is handled.
        waitFor(() -> requests.size() == 1);

        // With no stored login, the name label reads "请登陆", and the logout view and all three
        // badges are GONE.
        assertEquals("请登陆", activity.name.getText().toString());
        assertEquals(View.GONE, activity.loginout.getVisibility());
        assertEquals(View.GONE, activity.yjfkTv.getVisibility());
        assertEquals(View.GONE, activity.yxggTv.getVisibility());
        assertEquals(View.GONE, activity.huodongIv.getVisibility());
    }

    @Test
    public void badgeButtonsClearTheirCountAndOpenTheirScreen() throws Exception {
        // Three custom push messages are handled before launch: one with no extra, one with a
        // title extra and one with a type extra. The assertion below shows that together they make
        // every badge visible.
        for (Map<String, String> extra : new Map[]{null, Collections.singletonMap("title", "t"), Collections.singletonMap("type", "1")}) {
            UMessage msg = new UMessage();
            msg.display_type = "custom";
            msg.custom = "text";
            msg.extra = extra;
            PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);
        }
        MainActivity_ main = openMain();
        // VISIBLE is 0: all three badges show before the clicks.
        assertEquals(View.VISIBLE, main.yjfkTv.getVisibility() | main.yxggTv.getVisibility() | main.huodongIv.getVisibility());

        // Each badge button is checked three ways: the screen it starts, its badge now GONE, and
        // its counter in PrivilegeApplication cleared.
        assertEquals(FeedbackActivity_.class.getName(), clickAndGetStarted(main, main.findViewById(R.id.yjfk)));
        assertEquals(View.GONE, main.yjfkTv.getVisibility());
        assertEquals(0, PrivilegeApplication.yjfkNumber);
        assertEquals(GamenoticeActivity_.class.getName(), clickAndGetStarted(main, main.findViewById(R.id.yxgg)));
        assertEquals(View.GONE, main.yxggTv.getVisibility());
        assertEquals(0, PrivilegeApplication.gameNoticeNumber);
        // This click is not drained through clickAndGetStarted. Its intent is read at once, and
        // only its url extra is compared.
        main.findViewById(R.id.huodong).performClick();
        assertEquals("http://events.example/act1/", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        assertEquals(View.GONE, main.huodongIv.getVisibility());
        assertFalse(PrivilegeApplication.huodongNotice);
        // None of the three badge keys may remain in the default preferences after the clicks.
        Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(app).getAll();
        assertFalse(prefs.containsKey("yjfkNumber") || prefs.containsKey("gamenoticeNumber") || prefs.containsKey("huodong_notice"));
    }

    @Test
    public void tequanAndLeftTvOpenTequanPage() throws Exception {
        MainActivity_ main = openMain();
        // Both views must start WebViewActivity with the same url and title extras, where the url
        // is whatever URLs.TEQUAN_URL holds at that moment.
        for (View view : new View[]{main.findViewById(R.id.tequan), main.leftTv}) {
            view.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(URLs.TEQUAN_URL, next.getStringExtra("url"));
            assertEquals(main.getString(R.string.tequan), next.getStringExtra("title"));
        }
    }

    @Test
    public void taskAndHeaderButtonsFollowLoginState() throws Exception {
        MainActivity_ main = openMain();
        // Logged out, both task views lead to LoginActivity and show the "请先登录" toast.
        for (View view : new View[]{main.findViewById(R.id.yjrw), main.rightTv}) {
            assertEquals(LoginActivity.class.getName(), clickAndGetStarted(main, view));
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        }
        // Logged out, the avatar and the name also lead to LoginActivity.
        assertEquals(LoginActivity.class.getName(), clickAndGetStarted(main, main.icon));
        assertEquals(LoginActivity.class.getName(), clickAndGetStarted(main, main.name));

        // Logged in as the app keeps a user: its login preferences, read at start.
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putInt("userId", 7).putString("userName", "alice").commit();
        // The LoginController singleton is cleared and initialised again so that it reads the
        // login preferences just committed. Without this, the instance made at launch would keep
        // its logged-out state.
        setStatic(LoginController.class, "sInstance", null);
        LoginController.init(app);
        // The same activity, not recreated, now starts RenwuActivity_ from both task views, while
        // the icon and name start nothing. So these click handlers read the login state at click
        // time.
        assertEquals(RenwuActivity_.class.getName(), clickAndGetStarted(main, main.findViewById(R.id.yjrw)));
        assertEquals(RenwuActivity_.class.getName(), clickAndGetStarted(main, main.rightTv));
        assertNull(clickAndGetStarted(main, main.icon));
        assertNull(clickAndGetStarted(main, main.name));
    }
}
