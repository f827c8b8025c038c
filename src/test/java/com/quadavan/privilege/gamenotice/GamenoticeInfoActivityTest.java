/*
 * Tests GamenoticeInfoActivity_, which shows one notice at a time from the list and position
 * passed in its intent. Its previous and next buttons page through that list, its links open the
 * notice's URLs, and delete removes the notice from both the list and the database. The click
 * helper reduces each step to one string, so a whole navigation sequence can be checked step by
 * step.
 */
package com.quadavan.privilege.gamenotice;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.R;
import com.quadavan.privilege.common.utils.FormatDataUtil;
import com.quadavan.privilege.gamenotice.db.GamenoticeDBController;
import com.quadavan.privilege.gamenotice.model.GamenoticeItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.quadavan.privilege.gamenotice.GamenoticeFragmentTest.notice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GamenoticeInfoActivityTest extends AppTestBase {

    /** Clicks; gives the title, the links shown, then what was started or the latest toast. */
    private static String click(GamenoticeInfoActivity_ s, int id) {
        s.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent in = shadowOf(s).getNextStartedActivity();
        return s.title.getText() + (s.gameUrlTv.getVisibility() == View.VISIBLE ? " game" : "")
                + (s.wealUrlTv.getVisibility() == View.VISIBLE ? " weal " : " ") + (in == null ? ShadowToast.getTextOfLatestToast()
                : in.getAction() + " " + in.getDataString() + " " + in.getStringExtra("url") + " " + in.getStringExtra("title"));
    }

    @Test
    public void detailPagesOpensLinksDeletesAndKeepsItsPlaceOnRecreation() {
        // "a" has both links with an .apk game URL, "b" has only a game URL without .apk, and "c"
        // has none.
        GamenoticeItem a = notice("a", 3000L), b = notice("b", 2000L);
        a.game_url = "http://g.test/a.apk";
        a.weal_url = "http://w.test/";
        b.game_url = "http://g.test/b";
        GamenoticeDBController db = new GamenoticeDBController();
        db.addItem(a);
        db.addItem(b);
        db.addItem(notice("c", 1000L));
        // The database returns newest first, so the list is a, b, c and position 0 opens "a".
        Intent intent = GamenoticeInfoActivity_.intent(RuntimeEnvironment.getApplication()).items(db.getAllGamenotice()).postion(0).get();
        ActivityController<GamenoticeInfoActivity_> screen = Robolectric.buildActivity(GamenoticeInfoActivity_.class, intent).setup();
        GamenoticeInfoActivity_ s = screen.get();
        assertEquals(FormatDataUtil.getTimeStr(3000L) + " a text", s.createTime.getText() + " " + s.content.getText());

        assertEquals("a game weal 已经是第一条了", click(s, R.id.pre));
        // An .apk game URL is opened with ACTION_VIEW and the URL as data, with no extras.
        assertEquals("a game weal android.intent.action.VIEW http://g.test/a.apk null null", click(s, R.id.gameUrlTv));
        // The welfare link starts an in-app page with no action, passing the URL and a fixed title
        // as extras.
        assertEquals("a game weal null null http://w.test/ 赢取福利", click(s, R.id.wealUrlTv));
        click(s, R.id.next);
        // A game URL without .apk also goes to the in-app page instead of ACTION_VIEW.
        assertEquals("b game null null http://g.test/b 安装游戏", click(s, R.id.gameUrlTv));
        click(s, R.id.next);
        assertEquals("c 已经是最后一条了", click(s, R.id.next));
        click(s, R.id.pre);
        // Deleting "b" moves the screen to "c", which was after it, and removes the row from the
        // database.
        assertTrue(click(s, R.id.delete).startsWith("c ")); // b goes, the last one shows
        assertEquals(2, db.getAllGamenotice().size());

        // Recreation keeps the current position, so "c" is still shown. Two more deletes empty the
        // list, which finishes the activity.
        s = screen.recreate().get();
        assertEquals("c", s.title.getText().toString());
        click(s, R.id.delete);
        click(s, R.id.delete);
        assertTrue(s.isFinishing());
        assertEquals(0, db.getAllGamenotice().size());
    }
}
