/*
 * Header for a PtrFrameLayout pull-to-refresh that shows a title and a frame animation. The frame
 * calls the PtrUIHandler methods as a pull goes on. Prepare sets the pull title and starts the
 * animation, begin switches to the loading title, complete shows the finish title and stops the
 * animation, and reset only stops it. While the finger is down, onUIPositionChange swaps the pull
 * and release titles each time the header crosses the frame's refresh offset.
 */
package com.quadavan.privilege.common.widget.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadavan.privilege.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * 自定义刷新Header View
 */
public class RefreshHeaderView extends LinearLayout implements PtrUIHandler {

    private TextView mRefreshTitleView;
    private ImageView mRefreshingView;
    private AnimationDrawable animationDrawable;

    public RefreshHeaderView(Context context) {
        this(context, null);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated into this layout so initView can find the title and the image.
        LayoutInflater.from(getContext()).inflate(R.layout.ptr_header_view, this, true);
        initView();
    }

    private void initView() {
        mRefreshingView = (ImageView) findViewById(R.id.iv_refreshing);
        mRefreshTitleView = (TextView) findViewById(R.id.tv_refresh_title);
    }

    /**
     * 开启Refresh动画
     */
    private void startLoadingAnimation() {
        mRefreshingView.setImageResource(R.drawable.ptr_refresh_anim);
        animationDrawable = (AnimationDrawable) mRefreshingView.getDrawable();
        animationDrawable.start();
    }

    /**
     * 停止Refresh动画
     */
    private void stopLoadingAnimation() {
        animationDrawable = (AnimationDrawable) mRefreshingView.getDrawable();
        if (animationDrawable != null) animationDrawable.stop();
    }

    /**
     * Header reset
     */
    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // Stops the animation only; the next prepare sets the title again.
        stopLoadingAnimation();
    }

    /**
     * Header refresh prepare
     */
    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        mRefreshTitleView.setText(R.string.load_pull_title);
        startLoadingAnimation();
    }

    /**
     * Header refresh begin
     */
    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        mRefreshTitleView.setText(R.string.loading_title);
    }

    /**
     * Header refresh complete
     */
    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mRefreshTitleView.setText(R.string.load_finish_title);
        stopLoadingAnimation();
    }

    /**
     * Header refresh position change
     */
    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        int mOffsetToRefresh = frame.getOffsetToRefresh();
        int currentPos = ptrIndicator.getCurrentPosY();
        int lastPos = ptrIndicator.getLastPosY();

        // Offset 100, last 95, current 105: the header has just moved past the refresh point while
        // pulling, so the title asks the user to release.
        if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                // In pull-to-refresh mode the refresh starts on crossing, with no release needed,
                // so the prompts are only switched when that mode is off.
                if (!frame.isPullToRefresh()) {
                    mRefreshTitleView.setText(R.string.load_release_title);
                }
            }
        } else if (currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                if (!frame.isPullToRefresh()) {
                    mRefreshTitleView.setText(R.string.load_pull_title);
                }
            }
        }
    }
}
