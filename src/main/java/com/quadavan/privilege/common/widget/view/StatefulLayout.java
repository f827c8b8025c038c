/*
 * Switches between the layout's first child and a centred message view that it adds itself after
 * inflation. showContent and showEmpty only flip the two visibilities, and both need
 * onFinishInflate to have run.
 */
package com.quadavan.privilege.common.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows either its content, the child given in the layout, or an empty-list message in its place.
 */
public class StatefulLayout extends FrameLayout {

    private View contentView;
    private TextView emptyView;

    public StatefulLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Read before emptyView is added, so this is the layout's own first child and never the
        // message view.
        contentView = getChildAt(0);
        emptyView = new TextView(getContext());
        emptyView.setText("暂无数据");
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(GONE);
        // Added last with MATCH_PARENT, the message view fills the frame and draws above the
        // content. It starts GONE, so the content shows first.
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showContent() {
        contentView.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);
    }

    public void showEmpty() {
        contentView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);
    }
}
