/*
 * Tests three custom views on a plain Activity: RefreshHeaderView's title as a PtrFrameLayout pull
 * crosses the refresh offset, LoadDataStateView's panel visibility for each load state and on
 * retry, and ClearableEditText's touch area for clearing. Each test builds its views directly and
 * drives them through their public callbacks instead of real gestures.
 */
package com.quadavan.privilege.common.widget.view;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.quadavan.privilege.common.widget.view.LoadDataStateView.*;
import static org.junit.Assert.*;

public class WidgetViewsTest extends AppTestBase {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void refreshTitleChangesWhenATouchCrossesTheThreshold() {
        PtrFrameLayout frame = new PtrFrameLayout(activity);
        // The refresh threshold is 100, and the start position of 95 is just below it.
        frame.setOffsetToRefresh(100);
        RefreshHeaderView header = new RefreshHeaderView(activity);
        header.onUIRefreshPrepare(frame);
        PtrIndicator indicator = new PtrIndicator();
        indicator.setCurrentPos(95);
        // Up and down under touch, up untouched, down, up in pull-to-refresh mode.
        int[] moves = {105, 90, 110, 90, 110};
        boolean[] touched = {true, true, false, true, true};
        String pull = activity.getString(R.string.load_pull_title);
        String[] titles = {activity.getString(R.string.load_release_title), pull, pull, pull, pull};
        // Traced: 105 while touched shows the release title; 90 drops back to pull; 110 untouched
        // stays on pull; 90 is pull again; and 110 while touched but in pull-to-refresh mode still
        // shows pull.
        for (int i = 0; i < 5; i++) {
            indicator.setCurrentPos(moves[i]);
            frame.setPullToRefresh(i == 4);
            header.onUIPositionChange(frame, touched[i], PtrFrameLayout.PTR_STATUS_PREPARE, indicator);
            assertEquals(titles[i], ((TextView) header.findViewById(R.id.tv_refresh_title)).getText().toString());
        }
    }

    /** Visibilities of the container and its loading, empty and error panels (0 visible, 8 gone). */
    private static String panels(LoadDataStateView view) {
        // The order is container, loading, empty, error; for example "0 8 8 0" means the container
        // and its error panel are visible.
        return view.getVisibility() + " " + view.findViewById(R.id.ll_loading_view).getVisibility() + " "
                + view.findViewById(R.id.ll_empty_view).getVisibility() + " " + view.findViewById(R.id.ll_error_view).getVisibility();
    }

    @Test
    public void loadStateShowsOnePanel() {
        // Inflated from a layout that contains the view, so the XML constructor path is covered;
        // the view built in code below covers the other constructor.
        View page = LayoutInflater.from(activity).inflate(R.layout.fragment_webview, null);
        LoadDataStateView view = page.findViewById(R.id.load_data_state_view);
        view.updateView(STATE_DATA_EMPTY);
        assertEquals("0 8 0 8", panels(view));
        view.updateView(STATE_LOADED);
        // Loaded hides the whole container, but the empty panel keeps the visibility it had (0)
        // inside it.
        assertEquals("8 8 0 8", panels(view));
        view.updateView(STATE_ERROR);
        assertEquals("0 8 8 0", panels(view));
        int[] retries = {0};
        // Records the state at the moment the listener runs, showing that retry switches to
        // loading before calling back.
        view.setOnRetryListener(() -> retries[0] = view.getLoadDataState());
        view.findViewById(R.id.btn_retry).performClick();
        assertEquals(STATE_LOADING, retries[0]);
        assertEquals("0 0 8 8", panels(view));
        // The loading panel's image is an AnimationDrawable, which retry starts running.
        assertTrue(((AnimationDrawable) ((ImageView) view.findViewById(R.id.iv_loading)).getDrawable()).isRunning());

        LoadDataStateView made = new LoadDataStateView(activity); // made in code, not inflated
        made.updateView(STATE_ERROR);
        assertEquals("0 8 8 0", panels(made));
    }

    /**
     * Sends a single ACTION_DOWN at (x, y) and returns what onTouchEvent reported.
     */
    private boolean touch(ClearableEditText edit, int x, int y) {
        return edit.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void clearHitBoxIsTheRightDrawableWithAMargin() {
        ClearableEditText edit = new ClearableEditText(activity);
        ColorDrawable clear = new ColorDrawable();
        // A 300 by 60 view with zero padding places the 40-pixel drawable at x 260 to 300. The hit
        // box adds 10 on every side: x 250 to 310, y -10 to 70, edges included.
        clear.setBounds(0, 0, 40, 40);
        edit.setCompoundDrawables(null, null, clear, null);
        edit.setPadding(0, 0, 0, 0);
        edit.layout(0, 0, 300, 60);
        int[] clears = {0};
        // The listener counts each clear and returns true, which touch passes back for the three
        // hits.
        edit.setOnClearTextListener(v -> ++clears[0] > 0);
        assertTrue(touch(edit, 250, 30) && touch(edit, 310, -10) && touch(edit, 280, 70));
        touch(edit, 249, 30);
        touch(edit, 311, 30);
        touch(edit, 280, 71);
        edit.setEnabled(false);
        touch(edit, 280, 30);
        // The 3 in-box touches clear; the three one-pixel-outside touches and the touch while
        // disabled do not.
        assertEquals(3, clears[0]);
    }
}
