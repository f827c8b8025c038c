/*
 * Runs a pull-to-refresh list that loads page by page. After the views are bound, subclasses set
 * up the RecyclerView and register item types. The adapter is wrapped to add a loading footer, and
 * a first refresh starts. onLoadData fetches a page, and refreshComplete then passes the response
 * to handleResponse, which replaces or appends items and updates the footer. Scrolling near the
 * end asks for the next page with the morePage token from the last response. mHasMore and
 * mLoadMore gate that request so only one load-more starts at a time.
 */
package com.quadavan.privilege.base;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eyeem.recyclerviewtools.LoadMoreOnScrollListener;
import com.eyeem.recyclerviewtools.adapter.WrapAdapter;
import com.quadavan.privilege.R;
import com.quadavan.privilege.common.widget.view.StatefulLayout;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public abstract class BaseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    @ViewById
    protected SwipeRefreshLayout refreshLayout;
    @ViewById
    protected StatefulLayout statefulLayout;
    @ViewById
    protected RecyclerView recyclerView;
    /**
     * Shared with MultiTypeAdapter and never reassigned, so it is changed in place for the adapter
     * to see.
     */
    protected final List items = new ArrayList<>();
    protected MultiTypeAdapter multiTypeAdapter;
    protected WrapAdapter mWrapAdapter;
    private boolean mHasMore;
    private boolean mLoadMore;
    /**
     * Token from the last response, passed back to onLoadData; reset makes it null for a refresh.
     */
    private String morePage;
    private TextView mfooterTips;
    private ProgressBar mfooterProgress;
    /**
     * Tells handleResponse whether to replace the items (refresh) or append them (load more).
     */
    private boolean isRefresh;

    @AfterViews
    protected void onBaseAfterViews() {
        refreshLayout.setOnRefreshListener(this);
        final Context context = recyclerView.getContext();
        onCreateRecyclerView(recyclerView);
        // A subclass may set its own adapter in onCreateRecyclerView; then no MultiTypeAdapter is
        // built and multiTypeAdapter stays null.
        if (null == recyclerView.getAdapter()) {
            multiTypeAdapter = new MultiTypeAdapter(items);
            registerRecyclerViewType(multiTypeAdapter);
            recyclerView.setAdapter(multiTypeAdapter);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        mWrapAdapter = new WrapAdapter(adapter);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (null == layoutManager) {
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
        }
        // The wrapped adapter adds a footer row, so a grid's span lookup is rebuilt through
        // WrapAdapter, keeping any lookup that is already set.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;
            if (manager.getSpanSizeLookup() != null) {
                manager.setSpanSizeLookup(mWrapAdapter.createSpanSizeLookup(manager.getSpanSizeLookup(), manager.getSpanCount()));
            } else {
                manager.setSpanSizeLookup(mWrapAdapter.createSpanSizeLookup(manager.getSpanCount()));
            }
        }
        View view = LayoutInflater.from(context).inflate(R.layout.base__view_recycler_view_footer, recyclerView, false);
        mfooterTips = (TextView) view.findViewById(R.id.footer_tips);
        mfooterProgress = (ProgressBar) view.findViewById(R.id.footer_progress);
        mWrapAdapter.addFooter(view);
        recyclerView.setAdapter(mWrapAdapter);
        recyclerView.addOnScrollListener(new LoadMoreOnScrollListener(mLoadMoreListener));
        if (adapter.getItemCount() != 0) {
            statefulLayout.showContent();
        }

        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Clearing the paging state first makes a refresh always request with a null token and
        // lets load-more start again.
        reset();
        isRefresh = true;
        if (mfooterTips != null) {
            mfooterTips.setText("");
        }
        if (mfooterProgress != null) {
            mfooterProgress.setVisibility(View.INVISIBLE);
        }
        onLoadData(morePage);
    }

    @Override
    public void onDestroyView() {
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    abstract protected void registerRecyclerViewType(MultiTypeAdapter multiTypeAdapter);

    abstract protected void onCreateRecyclerView(RecyclerView recyclerView);

    abstract protected void onLoadData(String page);

    /**
     * Stops the refresh spinner and clears the load-more flag before the response is merged.
     */
    protected void refreshComplete(ResponseItems responseItems) {
        mLoadMore = false;
        refreshLayout.setRefreshing(false);
        handleResponse(responseItems);
    }

    protected void handleResponse(ResponseItems responseItems) {
        // A null response changes only what refreshComplete already cleared.
        if (responseItems != null) {
            mHasMore = responseItems.hasMore();
            morePage = responseItems.getMorePage();
            int oldSize = items.size();
            List newItems = responseItems.getItems();
            if (newItems != null && !newItems.isEmpty()) {
                if (isRefresh) {
                    items.clear();
                    oldSize = 0;
                }
                items.addAll(responseItems.getItems());
                if (oldSize == 0) {
                    mWrapAdapter.notifyDataSetChanged();
                } else {
                    // Positions count the wrapped adapter's headers: with 20 old items, no headers
                    // and 10 new ones, the inserted range starts at 20 and holds 10 rows.
                    int start = oldSize + mWrapAdapter.getHeaderCount();
                    mWrapAdapter.notifyItemRangeInserted(start, items.size() - oldSize);
                }
            } else {
                // An empty page clears the list only on refresh or when it was already empty; an
                // empty load-more page keeps the rows already shown.
                if (isRefresh || oldSize == 0) {
                    items.clear();
                    mWrapAdapter.notifyDataSetChanged();
                }
            }
            if (mfooterTips != null) {
                if (mHasMore) {
                    mfooterTips.setText("");
                } else {
                    mfooterTips.setText(R.string.default_footer_end);
                }
            }
            if (mfooterProgress != null) {
                mfooterProgress.setVisibility(View.INVISIBLE);
            }
            mLoadMore = false;
        }
    }

    protected void reset() {
        mHasMore = false;
        mLoadMore = false;
        morePage = null;
    }

    final LoadMoreOnScrollListener.Listener mLoadMoreListener = new LoadMoreOnScrollListener.Listener() {
        @Override
        public void onLoadMore(RecyclerView rv) {
            // The flag is set before the request, so repeated scroll callbacks start no second
            // load.
            if (mHasMore && !mLoadMore) {
                isRefresh = false;
                mLoadMore = true;
                if (mfooterTips != null) {
                    mfooterTips.setText("");
                }
                if (mfooterProgress != null) {
                    mfooterProgress.setVisibility(View.VISIBLE);
                }
                onLoadData(morePage);
            }
        }
    };
}
