/*
 * Exercises BaseListFragment as hosted by GamenoticeActivity_. Pages are fed in through
 * refreshComplete, and the result is read back as the item titles plus the footer text. The page
 * helper builds ResponseItems that report a fixed item list and whether more pages follow. The
 * fragment's own load-more and refresh read game notices from the database, so the test controls
 * them by adding rows to and deleting rows from GamenoticeDBController.
 */
package com.quadavan.privilege.base;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.R;
import com.quadavan.privilege.gamenotice.GamenoticeActivity_;
import com.quadavan.privilege.gamenotice.db.GamenoticeDBController;
import com.quadavan.privilege.gamenotice.model.GamenoticeItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quadavan.privilege.gamenotice.GamenoticeFragmentTest.notice;
import static org.junit.Assert.assertEquals;

public class BaseListFragmentTest extends AppTestBase {

    /**
     * The next-page key is "2" for every page, since only hasMore and the items vary between
     * cases.
     */
    private static ResponseItems page(final boolean more, final Object... items) {
        return new ResponseItems() {
            public List getItems() { return Arrays.asList(items); }
            public boolean hasMore() { return more; }
            public String getMorePage() { return "2"; }
        };
    }

    private BaseListFragment list;

    /** The list's titles, then the footer's text. */
    private String shown() {
        // For example "a b " while more pages may come (empty footer), or "a b stored " followed
        // by the end-of-list text once nothing is left.
        String shown = "";
        for (Object item : list.items) {
            shown += ((GamenoticeItem) item).title + " ";
        }
        return shown + ((TextView) list.recyclerView.findViewById(R.id.footer_tips)).getText();
    }

    @Test
    public void pagesReplaceOnRefreshAndLoadMoreWhenTheirEndShows() throws Exception {
        GamenoticeDBController db = new GamenoticeDBController();
        // One stored notice, so the fragment's own first load from the database shows "stored".
        db.addItem(notice("stored", 5L));
        GamenoticeActivity_ activity = Robolectric.buildActivity(GamenoticeActivity_.class).setup().get();
        list = (BaseListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
        assertEquals("stored 没有更多了", shown());
        // A null page leaves the current items and the footer unchanged.
        list.refreshComplete(null);
        assertEquals("stored 没有更多了", shown());

        final List<String> inserted = new ArrayList<>();
        list.mWrapAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int count) {
                // Records each insertion as "position+count", with the header rows subtracted so
                // positions index into items.
                inserted.add(start - list.mWrapAdapter.getHeaderCount() + "+" + count);
            }
        });
        // A page that reports more to come replaces the list and leaves the footer text blank.
        list.refreshComplete(page(true, notice("a", 2L), notice("b", 1L)));
        assertEquals("a b ", shown());
        waitFor(() -> list.items.size() == 3); // the footer shows: the next page (the database) is added
        assertEquals("a b stored 没有更多了", shown());

        // Leaves the database empty, so the later database load-more returns an empty page. The
        // page delivered next arrives after a load-more, so it is appended at position 3 instead
        // of replacing the list.
        db.deleteItem(((GamenoticeItem) list.items.get(2)).id);
        list.refreshComplete(page(true, notice("c", 1L)));
        assertEquals("a b stored c ", shown());
        assertEquals("[2+1, 3+1]", inserted.toString()); // load-more rows are inserted after the old ones
        list.mLoadMoreListener.onLoadMore(list.recyclerView); // an empty next page keeps the items
        assertEquals("a b stored c 没有更多了", shown());
        // A refresh reloads from the now-empty database, which clears every item and leaves only
        // the end-of-list text.
        list.onRefresh();
        assertEquals("没有更多了", shown());
    }
}
