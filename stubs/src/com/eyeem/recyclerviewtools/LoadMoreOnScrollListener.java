package com.eyeem.recyclerviewtools;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for recyclerviewtools' LoadMoreOnScrollListener: tells its listener when the list has
 * been scrolled to its last row.
 */
public class LoadMoreOnScrollListener extends RecyclerView.OnScrollListener {

    public interface Listener {
        void onLoadMore(RecyclerView recyclerView);
    }

    private final Listener listener;

    public LoadMoreOnScrollListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int childCount = recyclerView.getChildCount();
        if (adapter == null || childCount == 0) {
            return;
        }
        View last = recyclerView.getChildAt(childCount - 1);
        if (recyclerView.getChildAdapterPosition(last) == adapter.getItemCount() - 1) {
            listener.onLoadMore(recyclerView);
        }
    }
}
