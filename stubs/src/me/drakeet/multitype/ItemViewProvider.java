package me.drakeet.multitype;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for multitype 2.x's ItemViewProvider: the old name of the served multitype's
 * ItemViewBinder, so the served MultiTypeAdapter does the work.
 */
public abstract class ItemViewProvider<T, VH extends RecyclerView.ViewHolder> extends ItemViewBinder<T, VH> {
}
