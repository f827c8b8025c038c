/*
 * Drives the task screen through three progress images: the game not yet opened today, opened, and
 * opened long enough to claim the reward. Before each test, user 7 with yyuid 4242 is signed in
 * through the login preferences, and getCurrent is served with the current finished value;
 * afterwards the task file is removed. The step follows the task file, which maps the game's
 * package to today's date, the start time stored under renwu_start_ plus the date, and the
 * server's finished flag. Claiming sends a QQ number from a dialog to finish.do.
 */
package com.quadavan.privilege.renwu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.MainActivity_;
import com.quadavan.privilege.R;
import com.quadavan.privilege.common.utils.FormatDataUtil;
import com.quadavan.privilege.common.utils.MD5Util;
import com.quadavan.privilege.common.utils.SharedPrefUtils;
import com.quadavan.privilege.login.LoginController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RenwuActivityTest extends AppTestBase {

    /**
     * A fixed external storage path that the screen reads; the tests write and delete it
     * themselves.
     */
    private static final File TASK_FILE = new File("/storage/emulated/0/renwu.txt");
    private static final String TODAY = FormatDataUtil.getDateStr(System.currentTimeMillis());
    /**
     * Read each time getCurrent is served, so changing it mid-test changes what screens built
     * later see.
     */
    private int finished;

    @Before
    public void logIn() throws Exception {
        // Saved as LoginController saves a signed-in user, then read back as at the app's start.
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before init reads them.
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putInt("userId", 7).putLong("yyuid", 4242).commit();
        // Clears the controller singleton, so init builds a new one from these preferences instead
        // of keeping one from an earlier test.
        setStatic(LoginController.class, "sInstance", null);
        LoginController.init(app);
        serve("/task/getCurrent.do", p -> "{\"code\":0,\"data\":{\"game\":{\"name\":\"Game\",\"packageName\":\"com.example.game\"},"
                + "\"finished\":" + finished + ",\"qCoin\":500}}");
    }

    @After
    public void deleteTaskFile() {
        // The file, then the folders made for it while they are empty.
        File f = TASK_FILE;
        // delete returns false for a missing file or a folder that still holds files, which ends
        // the walk, so folders with other content are kept.
        while (f != null && f.delete()) {
            f = f.getParentFile();
        }
    }

    private static void writeTaskFile() throws Exception {
        TASK_FILE.getParentFile().mkdirs();
        Files.writeString(TASK_FILE.toPath(), "{\"com.example.game\":\"" + TODAY + "\"}");
    }

    /** As if the task screen had first seen the game opened this long ago. */
    private static void openedAgo(Duration time) {
        // Stores now minus the duration under today's key; for example, four hours back puts the
        // screen on its last step.
        SharedPrefUtils.put("renwu_start_" + TODAY, System.currentTimeMillis() - time.toMillis());
    }

    private static int step(RenwuActivity_ renwu) {
        // The step is read from the mipmap the progress image was created from: progess1, progess2
        // or progess3.
        return shadowOf(renwu.progssBg.getDrawable()).getCreatedFromResId();
    }

    private static String next(Activity renwu) {
        renwu.findViewById(R.id.next).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void claimsTodaysTaskFromMainScreen() throws Exception {
        serve("/upgrade/checkVersion.do", p -> "{\"code\":0,\"data\":{\"versionCode\":2}}");
        serve("/task/finish.do", p -> "{\"code\":0,\"msg\":\"ok\"}");
        writeTaskFile();
        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.yjrw).performClick();
        // The yjrw tap starts the task screen, which is built here from the intent the main screen
        // started.
        ActivityController<RenwuActivity_> controller = Robolectric.buildActivity(RenwuActivity_.class, shadowOf(main).getNextStartedActivity()).setup();
        RenwuActivity_ renwu = controller.get();
        waitFor(() -> "打开Game".equals(renwu.desc2Tv.getText().toString()));
        assertEquals(R.mipmap.progess2, step(renwu));
        openedAgo(Duration.ofHours(4));
        // Pausing and resuming makes the screen read the stored start time again, moving it from
        // step 2 to step 3.
        controller.pause().resume();
        assertEquals(R.mipmap.progess3, step(renwu));

        renwu.findViewById(R.id.next).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("完成任务获得5Q币", ((TextView) dialog.findViewById(R.id.qbdesc)).getText().toString());
        dialog.findViewById(R.id.submit).performClick();
        shadowOf(getMainLooper()).idle();
        // Submitting with an empty QQ field only shows a toast; the request goes out once a number
        // is typed.
        assertEquals("请填写QQ号", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editText)).setText("10001");
        dialog.findViewById(R.id.submit).performClick();
        waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = requests.get(requests.size() - 1);
        // The expected sign is the MD5 of the key text followed by the qq, timestamp and yyuid
        // parameters, joined with ampersands in that order. It uses the timestamp the request
        // actually sent.
        assertEquals(MD5Util.md5("key=YOUR_SIGN_KEYqq=10001&timestamp=" + sent.get("timestamp") + "&yyuid=4242"), sent.get("sign"));
        assertFalse(dialog.isShowing());
        // Once claimed, the next button only reports today's claim in a toast.
        assertEquals("今日已经领取", next(renwu));
    }

    @Test
    public void stepsFollowTaskFileTimeSinceOpenedAndServer() throws Exception {
        serve("/task/finish.do", p -> "{\"code\":4,\"msg\":\"task already claimed\"}");
        ActivityController<RenwuActivity_> controller = Robolectric.buildActivity(RenwuActivity_.class).setup();
        RenwuActivity_ renwu = controller.get();
        waitFor(() -> "打开Game".equals(renwu.desc2Tv.getText().toString()));
        assertEquals(R.mipmap.progess1, step(renwu));
        // With no task file the screen stays on step 1, and next only asks for the game to be
        // opened.
        assertEquals("请打开Game", next(renwu));

        // The device has been running for three hours before the game is opened.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(3));
        writeTaskFile();
        controller.pause().resume();
        assertEquals(R.mipmap.progess2, step(renwu));
        openedAgo(Duration.ofHours(1));
        controller.pause().resume();
        assertEquals(R.mipmap.progess2, step(renwu));
        // An hour is not enough: the toast gives the time still to go, just under two hours,
        // because a little time passes after the start is stored.
        assertEquals("还差1小时59分钟就可以完成任务哦", next(renwu));

        openedAgo(Duration.ofHours(4));
        controller.pause().resume();
        assertEquals(R.mipmap.progess3, step(renwu));
        next(renwu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("10001");
        dialog.findViewById(R.id.submit).performClick();
        waitFor(() -> "task already claimed".equals(ShadowToast.getTextOfLatestToast()));
        next(renwu);
        // After the failed claim, the next tap shows a new dialog instead of the earlier one.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // No task file, but the server says the task is finished.
        TASK_FILE.delete();
        // Removing today's stored step keeps the new screen from starting from it, so progess3 can
        // only come from the server's finished flag.
        SharedPrefUtils.remove("renwu_step_" + TODAY);
        finished = 1;
        RenwuActivity_ other = Robolectric.buildActivity(RenwuActivity_.class).setup().get();
        waitFor(() -> step(other) == R.mipmap.progess3);
    }
}
