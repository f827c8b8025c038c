/*
 * Drives the message handler that the application registered with PushAgent, using hand-built
 * UMessage objects, and checks where each kind of message lands. It checks the static counters and
 * flags on PrivilegeApplication, the default shared preferences, the feedback and game-notice
 * databases, and the badges on the main screen. The push helper delivers a custom message and then
 * idles the main looper, so work the handler posted has run before any assertion. The notification
 * test checks what the shadow NotificationManager recorded and what the click handler toasts.
 */
package com.quadavan.privilege;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.quadavan.privilege.feedback.db.TasksManagerDBController;
import com.quadavan.privilege.feedback.model.FeedbackItem;
import com.quadavan.privilege.gamenotice.db.GamenoticeDBController;
import com.quadavan.privilege.gamenotice.model.GamenoticeItem;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageTest extends AppTestBase {

    /**
     * The Robolectric application, used as the Context for the push agent, the preferences and the
     * system services in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Plays the push service: hands a message to the handler that the application registered. */
    private void push(String custom, String... extras) {
        UMessage msg = new UMessage();
        // The "custom" display type sends the message down the custom-message path that updates
        // the counters. The notification test uses "notification", which produces system
        // notifications instead.
        msg.display_type = "custom";
        msg.custom = custom;
        // Extras are given as key, value, key, value. With none, msg.extra is left as UMessage has
        // it, which is the case extrasDecideTheKind counts as a feedback reply.
        if (extras.length > 0) {
            msg.extra = new HashMap<>();
            // The i + 1 bound drops a trailing key that has no value; for example ("type", "1",
            // "x") puts only type=1.
            for (int i = 0; i + 1 < extras.length; i += 2) {
                msg.extra.put(extras[i], extras[i + 1]);
            }
        }
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);
        // Runs whatever the handler posted to the main thread, such as badge updates, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The counters are persisted here, so tests read them back as boxed values, for example
     * Integer 2 under "yjfkNumber".
     */
    private Map<String, ?> prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).getAll();
    }

    /**
     * Stubs the startup version check with versionCode 2, which AppVersionTest shows counts as the
     * current version, so no upgrade dialog opens over the main screen.
     */
    private MainActivity_ openMain() throws Exception {
        serve("/upgrade/checkVersion.do", p -> "{\"code\":0,\"data\":{\"versionCode\":2}}");
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    @Test
    public void registrationKeepsThisInstallsDeviceToken() {
        // Lets the registration started at application startup deliver its token into
        // PrivilegeApplication.token before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = PrivilegeApplication.token;
        assertNotNull(token);
        // A one-element array, so that the anonymous callback can store the token it receives.
        final String[] again = new String[1];
        PushAgent.getInstance(app).register(new IUmengRegisterCallback() {
            public void onSuccess(String deviceToken) { again[0] = deviceToken; }
            public void onFailure(String s, String s1) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, again[0]);
    }

    /**
     * Two plain custom messages count as two feedback replies. Each is stored with the system user
     * as sender and this install's token as receiver, in the order it arrived, and the main
     * screen's badge reads "2".
     */
    @Test
    public void feedbackReplyIsCountedStoredAndShown() throws Exception {
        MainActivity_ main = openMain();
        push("we fixed it");
        push("second reply");

        assertEquals(2, PrivilegeApplication.yjfkNumber);
        assertEquals(2, prefs().get("yjfkNumber"));
        List<FeedbackItem> items = new TasksManagerDBController().getAllTasks();
        assertEquals(2, items.size());
        assertEquals("we fixed it", items.get(0).text);
        assertEquals(PrivilegeApplication.system_user, items.get(0).from_user);
        assertEquals(PrivilegeApplication.token, items.get(0).to_user);
        assertEquals(View.VISIBLE, main.yjfkTv.getVisibility());
        assertEquals("2", main.yjfkTv.getText().toString());
    }

    /**
     * A "type" extra of "1" marks a promotion: it sets the in-memory flag and the persisted flag
     * and shows the marker, and the game-notice counter stays at 0.
     */
    @Test
    public void promotionSetsFlagAndShowsMarker() throws Exception {
        MainActivity_ main = openMain();
        push("sale", "type", "1");

        assertTrue(PrivilegeApplication.huodongNotice);
        assertEquals(true, prefs().get("huodong_notice"));
        assertEquals(View.VISIBLE, main.huodongIv.getVisibility());
        assertEquals(0, PrivilegeApplication.gameNoticeNumber);
    }

    /**
     * A "title" extra makes the message a game notice. Its text and both URLs are copied into the
     * stored row, which starts unread (is_read 0), and the badge reads "1".
     */
    @Test
    public void gameNoticeIsCountedStoredAndShown() throws Exception {
        MainActivity_ main = openMain();
        push("server opens", "title", "New server", "gameUrl", "http://g.example/", "wealUrl", "http://w.example/");

        assertEquals(1, PrivilegeApplication.gameNoticeNumber);
        assertEquals(1, prefs().get("gamenoticeNumber"));
        List<GamenoticeItem> items = new GamenoticeDBController().getAllGamenotice();
        assertEquals(1, items.size());
        GamenoticeItem item = items.get(0);
        assertEquals("New server", item.title);
        assertEquals("server opens", item.text);
        assertEquals("http://g.example/", item.game_url);
        assertEquals("http://w.example/", item.weal_url);
        assertEquals(0, item.is_read);
        assertEquals(View.VISIBLE, main.yxggTv.getVisibility());
        assertEquals("1", main.yxggTv.getText().toString());
    }

    /**
     * Traced: "a" (empty type) and "b" (title only) become the 2 game notices, "c" (no extras) is
     * the single feedback reply, and "d" (type "2") sets the promotion flag.
     */
    @Test
    public void extrasDecideTheKind() {
        push("a", "type", "");
        push("b", "title", "t");
        push("c");
        push("d", "type", "2");

        assertEquals(2, PrivilegeApplication.gameNoticeNumber);
        assertEquals(1, PrivilegeApplication.yjfkNumber);
        assertTrue(PrivilegeApplication.huodongNotice);
        assertEquals(2, new GamenoticeDBController().getAllGamenotice().size());
        assertEquals(1, new TasksManagerDBController().getAllTasks().size());
    }

    @Test
    public void countersSurviveRestartAndShowOnNewMainScreen() throws Exception {
        push("reply");
        push("notice", "title", "t");
        push("notice 2", "title", "t");
        push("sale", "type", "1");
        // Zeroing the fields means the later checks can pass only if onCreate reloads the values
        // from the preferences.
        PrivilegeApplication.yjfkNumber = 0;
        PrivilegeApplication.gameNoticeNumber = 0;
        PrivilegeApplication.huodongNotice = false;
        ((PrivilegeApplication) app).onCreate();

        MainActivity_ main = openMain();
        assertEquals("1", main.yjfkTv.getText().toString());
        assertEquals(View.VISIBLE, main.yjfkTv.getVisibility());
        assertEquals("2", main.yxggTv.getText().toString());
        assertEquals(View.VISIBLE, main.yxggTv.getVisibility());
        assertEquals(View.VISIBLE, main.huodongIv.getVisibility());
    }

    /**
     * builder_id 1 yields a notification built from the app's own RemoteViews layout, and
     * builder_id 0 yields a default one with no contentView and the title in its extras.
     */
    @Test
    public void notificationsUseBuilderLayoutAndClickShowsCustom() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        UMessage msg = new UMessage();
        msg.display_type = "notification";
        msg.title = "Title 1";
        msg.text = "Text 1";
        msg.builder_id = 1;
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);
        msg.builder_id = 0;
        msg.title = "Title 0";
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        // The order of the two recorded notifications is not relied on; the one carrying a
        // contentView is taken as the custom one.
        Notification custom = shown.get(0).contentView != null ? shown.get(0) : shown.get(1);
        Notification plain = custom == shown.get(0) ? shown.get(1) : shown.get(0);
        assertEquals(R.layout.notification_view, custom.contentView.getLayoutId());
        // Android 8 and later drop a notification without a channel from an app that targets 26 or above.
        assertTrue(custom.getChannelId() != null || app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);
        // Inflates the RemoteViews so that the title and text set on the layout can be read back
        // as TextViews.
        View view = custom.contentView.apply(app, null);
        assertEquals("Title 1", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Text 1", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
        assertNull(plain.contentView);
        assertEquals("Title 0", plain.extras.getString(Notification.EXTRA_TITLE));

        // Clicking the notification shows the message's custom field as a toast, which appears
        // only after the main looper runs.
        msg.custom = "open the event";
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, msg);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("open the event", ShadowToast.getTextOfLatestToast());
    }
}
