/*
 * Tests the feedback chat screen on FeedbackActivity_. The first open stores one greeting from the
 * system addressed to this install's token. The history is read from TasksManagerDBController and
 * shown oldest first, with each row on the sender's side. Sending posts to the stubbed
 * /qaInfo/send.do endpoint. The rows helper waits until the list has laid out the wanted rows plus
 * the footer, then encodes each row as side, text and whether its time shows.
 */
package com.quadavan.privilege.feedback;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.PrivilegeApplication;
import com.quadavan.privilege.R;
import com.quadavan.privilege.feedback.db.TasksManagerDBController;
import com.quadavan.privilege.feedback.model.FeedbackItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.quadavan.privilege.gamenotice.GamenoticeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackFragmentTest extends AppTestBase {

    private FeedbackActivity_ screen;

    /**
     * Sets only sender, text and time, which is enough to decide order, side and whether the time
     * shows.
     */
    private static FeedbackItem message(String from, String text, long time) {
        FeedbackItem item = new FeedbackItem();
        item.from_user = from;
        item.text = text;
        item.create_time = time;
        return item;
    }

    private EditText open() {
        screen = Robolectric.buildActivity(FeedbackActivity_.class).setup().get();
        return screen.findViewById(R.id.input_et);
    }

    /** The rows once count show, e.g. "system hi +time|mine ok": side, text, whether a time shows. */
    private String rows(int count) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == count + 1); // and the footer
        String rows = "";
        for (int i = 0; i < count; i++) {
            View row = list.getChildAt(i);
            // A row is the user's own when its right-hand block is visible; otherwise its text is
            // read from the system side.
            boolean mine = row.findViewById(R.id.myRl).getVisibility() == View.VISIBLE;
            rows += (i > 0 ? "|" : "") + (mine ? "mine " + text(row, R.id.myDescTv) : "system " + text(row, R.id.descTv))
                    + (row.findViewById(mine ? R.id.myTimeTv : R.id.timeTv).getVisibility() == View.VISIBLE ? " +time" : "");
        }
        return rows;
    }

    /**
     * Traced times: greeting t, question t+1h-1ms, later t+2h, reply t+3h. The greeting shows its
     * time; question does not, being under an hour after it; later, 1h+1ms after question, and
     * reply, exactly 1h after later, both do. The second open shows the greeting only once.
     */
    @Test
    @Config(qualifiers = "h2000dp") // all rows in sight
    public void historyGreetsOnceThenShowsMessagesOldestFirstOnTheirSides() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the device token comes before any screen opens
        open();
        rows(1);
        // Pull-to-refresh is turned off on this screen.
        assertFalse(screen.findViewById(R.id.refreshLayout).isEnabled());
        TasksManagerDBController db = new TasksManagerDBController();
        FeedbackItem greeting = db.getAllTasks().get(0);
        assertEquals(PrivilegeApplication.token, greeting.to_user);

        long time = greeting.create_time, hour = 60 * 60 * 1000L;
        db.addTask(message("me", "later", time + 2 * hour));
        db.addTask(message("me", "question", time + hour - 1));
        db.addTask(message(PrivilegeApplication.system_user, "reply", time + 3 * hour));
        // A message with empty text is refused and addTask returns false, so only three rows are
        // added.
        assertFalse(db.addTask(message("me", "", time)));
        open();
        assertEquals("system " + greeting.text + " +time|mine question|mine later +time|system reply +time", rows(4));
        assertEquals(1, db.getAllTasks().get(1).is_read); // stored rows are read
    }

    /**
     * The input is trimmed before sending and storing. The request carries it as "text", with the
     * token as "fromUser". On code 0 the input is cleared and the message is stored after the
     * greeting.
     */
    @Test
    public void sendStoresTheMessageOnTheUsersSideAndClearsTheInput() throws Exception {
        serve("/qaInfo/send.do", p -> "{\"code\":0}");
        EditText input = open();
        input.setText(" need help ");
        screen.findViewById(R.id.send_tv).performClick();

        assertEquals("mine need help", rows(2).split("\\|")[1]);
        assertEquals("need help " + PrivilegeApplication.token, requests.get(0).get("text") + " " + requests.get(0).get("fromUser"));
        assertEquals("", input.getText().toString());
        FeedbackItem sent = new TasksManagerDBController().getAllTasks().get(1);
        assertEquals("need help " + PrivilegeApplication.token, sent.text + " " + sent.from_user);
    }

    @Test
    public void sendRefusesBlankInputAndKeepsTheInputOnAnErrorCode() throws Exception {
        serve("/qaInfo/send.do", p -> "{\"code\":3}");
        EditText input = open();
        for (String blank : new String[]{"", "   "}) {
            input.setText(blank);
            screen.findViewById(R.id.send_tv).performClick();
            assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        }
        input.setText("hi");
        // A full Enter press, down then up, is sent so the key listener sees the same sequence as
        // a real keyboard.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> "发送失败，错误吗3".equals(ShadowToast.getTextOfLatestToast()));
        screen.findViewById(R.id.send_tv).performClick();
        assertEquals("发送频率太快", ShadowToast.getTextOfLatestToast());
        assertEquals("1 hi 1", requests.size() + " " + input.getText() + " " + new TasksManagerDBController().getAllTasks().size());
    }
}
