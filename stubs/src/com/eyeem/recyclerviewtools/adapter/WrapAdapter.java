package com.eyeem.recyclerviewtools.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for recyclerviewtools' WrapAdapter: shows an inner adapter's rows followed by footer
 * views, and passes on the inner adapter's changes at the wrapped positions.
 */
public class WrapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Footer view types; the inner adapter's own types are not negative.
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    private final RecyclerView.Adapter adapter;
    private final List<View> footers = new ArrayList<>();

    public WrapAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(getHeaderCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(getHeaderCount() + positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(getHeaderCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(getHeaderCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(getHeaderCount() + fromPosition + i, getHeaderCount() + toPosition + i);
                }
            }
        });
    }

    public void addFooter(View view) {
        footers.add(view);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * No caller adds header rows, so the inner adapter's rows start at position 0.
     */
    public int getHeaderCount() {
        // Always 0 in this stub, which has no way to add headers, unlike the library's
        // WrapAdapter, where views added with addHeader are counted here and shift the inner rows
        // down.
        return 0;
    }

    public int getFooterCount() {
        return footers.size();
    }

    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(int spanCount) {
        return createSpanSizeLookup(null, spanCount);
    }

    /**
     * Footer rows take the whole span; the inner rows keep lookup's span, or 1 without it.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final GridLayoutManager.SpanSizeLookup lookup, final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int inner = position - getHeaderCount();
                if (inner < 0 || inner >= adapter.getItemCount()) {
                    return spanCount;
                }
                return lookup == null ? 1 : lookup.getSpanSize(inner);
            }
        };
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + adapter.getItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        int inner = position - getHeaderCount();
        if (inner < adapter.getItemCount()) {
            return adapter.getItemViewType(inner);
        }
        return TYPE_FOOTER + inner - adapter.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= TYPE_FOOTER && viewType < TYPE_FOOTER + footers.size()) {
            // The footer view moves into whichever holder is bound, so a second holder of its
            // type (e.g. during a change animation) never finds it already in a parent.
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(container) {
            };
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int inner = position - getHeaderCount();
        if (inner < adapter.getItemCount()) {
            adapter.onBindViewHolder(holder, inner);
            return;
        }
        View footer = footers.get(inner - adapter.getItemCount());
        FrameLayout container = (FrameLayout) holder.itemView;
        if (footer.getParent() != container) {
            if (footer.getParent() != null) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            container.removeAllViews();
            container.addView(footer);
        }
    }
}
