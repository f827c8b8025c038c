/*
 * Tests the game-notice list on GamenoticeActivity_: notices stored in GamenoticeDBController are
 * shown newest first with an unread marker, and the list reloads on resume. Clicking a row marks
 * it read and opens the detail screen with the whole list and the row's position. The notice and
 * text helpers are public so the other list and detail tests reuse them.
 */
package com.quadavan.privilege.gamenotice;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.R;
import com.quadavan.privilege.common.utils.FormatDataUtil;
import com.quadavan.privilege.gamenotice.db.GamenoticeDBController;
import com.quadavan.privilege.gamenotice.model.GamenoticeItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class GamenoticeFragmentTest extends AppTestBase {

    /**
     * The text is derived as title plus " text", so "a" has the text "a text", and no URLs are
     * set.
     */
    public static GamenoticeItem notice(String title, long time) {
        GamenoticeItem item = new GamenoticeItem();
        item.title = title;
        item.text = title + " text";
        item.create_time = time;
        return item;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsStoredNoticesNewestFirstAndReloadsOnResume() throws Exception {
        ActivityController<GamenoticeActivity_> screen = Robolectric.buildActivity(GamenoticeActivity_.class).setup();
        // Child 0 of the stateful layout is the list and child 1 the empty view, which shows while
        // nothing is stored.
        ViewGroup stateful = screen.get().findViewById(R.id.statefulLayout);
        View empty = stateful.getChildAt(1);
        assertEquals(View.VISIBLE, empty.getVisibility());
        GamenoticeDBController db = new GamenoticeDBController();
        db.addItem(notice("old", 1000L));
        db.addItem(notice("new", 9000000L));
        GamenoticeItem blank = notice("blank", 1L);
        blank.text = "";
        // A notice with empty text is refused and addItem returns false, so only two rows show.
        assertFalse(db.addItem(blank));
        // Pausing and resuming reloads from the database, picking up the rows added after setup.
        screen.pause().resume();
        RecyclerView list = (RecyclerView) stateful.getChildAt(0);
        // Three children are the two notices plus the footer.
        waitFor(() -> list.getChildCount() == 3);

        assertEquals(View.GONE, empty.getVisibility());
        View row = list.getChildAt(0);
        // Newest first: time 9000000 comes before 1000, and its time shows as formatted by
        // getTimeStr.
        assertEquals("new " + FormatDataUtil.getTimeStr(9000000L), text(row, R.id.title) + " " + text(row, R.id.createTime));
        assertEquals(View.VISIBLE, row.findViewById(R.id.read).getVisibility());
        assertEquals("old", text(list.getChildAt(1), R.id.title));
        assertEquals("没有更多了", text(list.getChildAt(2), R.id.footer_tips));
    }

    @Test
    public void openingNoticeMarksItReadAndOpensDetailAtItsPosition() throws Exception {
        new GamenoticeDBController().addItem(notice("old", 1000L));
        new GamenoticeDBController().addItem(notice("new", 2000L));
        GamenoticeActivity_ activity = Robolectric.buildActivity(GamenoticeActivity_.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 3);
        // Child 1 is "old", the second row in newest-first order.
        View row = list.getChildAt(1);
        row.performClick();

        assertEquals(View.GONE, row.findViewById(R.id.read).getVisibility());
        List<GamenoticeItem> stored = new GamenoticeDBController().getAllGamenotice();
        // The database also returns newest first, so index 1 is the clicked "old", now read (1),
        // while "new" stays 0.
        assertEquals("0 1", stored.get(0).is_read + " " + stored.get(1).is_read);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamenoticeInfoActivity_.class.getName(), next.getComponent().getClassName());
        List<GamenoticeItem> items = (List<GamenoticeItem>) next.getSerializableExtra("items");
        // The intent carries the whole list under "items" and the position under the key "postion"
        // as the code spells it, and the clicked item is already marked read in it.
        assertEquals("1 old 1", next.getIntExtra("postion", -1) + " " + items.get(1).title + " " + items.get(1).is_read);
    }
}
