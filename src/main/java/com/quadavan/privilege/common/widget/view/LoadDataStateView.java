/*
 * Overlay that shows a loading, empty or error panel from load_view, or hides itself once data has
 * loaded. Callers drive it with updateView and one of the state constants. updateView records the
 * state, sets the visibility of the three panels and starts or stops the frame animation in the
 * loading image. The retry button switches back to the loading state before calling the retry
 * listener, so the listener only has to reload the data.
 */
package com.quadavan.privilege.common.widget.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quadavan.privilege.R;

public class LoadDataStateView extends FrameLayout {

    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_DATA_EMPTY = 3;
    public static final int STATE_ERROR = 4;

    private View loadingView;
    private ImageView loadingImageView;
    private View errorView;
    private View emptyView;
    private Button retryButton;
    private OnRetryListener onRetryListener;
    /**
     * Last value passed to updateView; it is 0 before the first call, which matches no state
     * constant.
     */
    private int loadDataState;
    private AnimationDrawable animationDrawable;


    /**
     * 设置数据加载重试监听
     */
    public void setOnRetryListener(OnRetryListener onRetryListener) {
        this.onRetryListener = onRetryListener;
    }

    /**
     * 获取加载数据当前状态
     */
    public int getLoadDataState() {
        return loadDataState;
    }

    public LoadDataStateView(Context context) {
        this(context, null);
    }

    public LoadDataStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Children are inflated and their fields looked up here, so a view made in code works too;
        // onFinishInflate, which runs when this view comes from an XML layout, looks them up again.
        inflater.inflate(R.layout.load_view, this, true);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        loadingView = findViewById(R.id.ll_loading_view);
        loadingImageView = (ImageView) findViewById(R.id.iv_loading);
        emptyView = findViewById(R.id.ll_empty_view);
        errorView = findViewById(R.id.ll_error_view);
        retryButton = (Button) findViewById(R.id.btn_retry);

        // When the view is inflated from XML, init runs twice, so this replaces the listener set
        // by the first pass rather than adding one.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading state is shown before the listener runs, so a listener that reports
                // its result synchronously through updateView ends in that result's state.
                updateView(STATE_LOADING);
                if (null != onRetryListener) {
                    onRetryListener.retryLoadData();
                }
            }
        });
    }

    /**
     * 开启加载动画
     */
    private void startLoadingAnimation() {
        loadingImageView.setImageResource(R.drawable.loading_view_anim);
        animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
        animationDrawable.start();
    }

    /**
     * 关闭加载动画
     */
    private void stopLoadingAnimation() {
        // Reads whatever drawable the image view holds now, so it stops the animation started
        // last; that drawable is null before any loading state, hence the check.
        animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
        if (animationDrawable != null) animationDrawable.stop();
    }

    /**
     * 更新View
     *
     * @param loadDataState 状态码
     */
    public void updateView(int loadDataState) {
        this.loadDataState = loadDataState;
        // Values other than the four constants are stored but change no visibility.
        switch (loadDataState) {
            case STATE_LOADING:
                setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                startLoadingAnimation();
                break;
            case STATE_LOADED:
                // Hides the whole overlay and leaves the panels as they were; the next visible
                // state sets all three again.
                setVisibility(View.GONE);
                stopLoadingAnimation();
                break;
            case STATE_DATA_EMPTY:
                setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                stopLoadingAnimation();
                break;
            case STATE_ERROR:
                setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                stopLoadingAnimation();
                break;
        }
    }

    public interface OnRetryListener {
        void retryLoadData();
    }
}
