/*
 * Shows a web page inside a fragment, wrapped in a pull-to-refresh layout, with a loading/error
 * state view, an optional title toolbar and full-screen video support. onCreateView reads the URL,
 * title and flags from the arguments and wires the clients. onViewCreated only marks a load as
 * pending, and reloadOnDemand performs it once the fragment is both resumed and visible.
 * MyWebViewClient callbacks set the shared mLoading and mError flags and arm or disarm a timeout
 * runnable, and updateView turns those flags into which views are shown. Login-change and script
 * refresh events from the event bus also mark a reload pending and go through reloadOnDemand.
 */
package com.quadavan.privilege.webview;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.pedant.SafeWebViewBridge.InjectedChromeClient;
import cn.pedant.SafeWebViewBridge.JsCallback;

import com.quadavan.privilege.BuildConfig;
import com.quadavan.privilege.R;
import com.quadavan.privilege.base.BaseFragment;
import com.quadavan.privilege.common.widget.view.LoadDataStateView;
import com.quadavan.privilege.common.widget.view.RefreshHeaderView;
import com.quadavan.privilege.common.widget.view.ScrollWebView;
import com.quadavan.privilege.login.LoginUserChangedEvent;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument keys read in onCreateView; SHOW_TOOLBAR and SHOW_MORE_MENU default to true when
     * absent, and the other booleans default to false.
     */
    public final static String URL_EXTRA = "url";
    public final static String TITLE_EXTRA = "title";
    public final static String OPEN_IN_NEW_WINDOW = "open_in_new_window";
    public final static String SHOW_TOOLBAR = "show_toolbar";
    public final static String SHOW_MORE_MENU = "show_more_menu";
    public final static String NO_REFRESH = "no_refresh";
    public final static String NO_REQUEST = "no_request";
    private FrameLayout mCustomViewContainer;
    private View mToolBar;
    private View mCustomView;
    private ScrollWebView mWebView;
    private TextView mTitleView;
    private TextView mBackView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private boolean mOpenInNewWindow;
    private boolean mShowToolbar;
    private boolean mShowMoreMenu;
    private boolean mNoRequest;
    private boolean mNoRefresh;

    /**
     * Start URL from the arguments; reloads fall back to it while the web view has no URL, and
     * updateView compares it with the web view's current URL.
     */
    private String mUrl;
    /**
     * Set on a load error, timeout, SSL error or missing URL, and cleared whenever a new load
     * starts; updateView checks it before mLoading, so an error always wins over loading.
     */
    private boolean mError;
    /**
     * Load request that reloadOnDemand carries out only when the fragment is resumed and visible;
     * set at view creation and by both bus events.
     */
    private boolean mReloadPending;
    private boolean mLoading;
    private PtrFrameLayout mPtrFrameLayout;
    private LoadDataStateView mLoadDataStateView;
    private int mOriginalOrientation;
    private int mOriginalSystemUiVisibility;
    /**
     * Script callbacks keyed by event type; emptied on every page start, so callbacks registered
     * by one page do not survive into the next.
     */
    private HashMap<String, JsCallback> mCallbackMap = new HashMap<>();
    private String mTitle;
    private MyWebViewClient mMyWebViewClient;

    // page load timeout, enforced by mTimeoutChecker
    private static final long TIMEOUT = 20000L;
    /**
     * Posted for TIMEOUT ms by onPageStarted; if it fires, the page stops and the same
     * onReceivedError path as a network failure shows the error view. Start, finish, error, retry,
     * pause and destroy all remove it first, so at most one copy is pending.
     */
    private Runnable mTimeoutChecker = new Runnable() {
        @Override
        public void run() {
            mWebView.stopLoading();
            mMyWebViewClient.onReceivedError(mWebView, WebViewClient.ERROR_CONNECT, "The connection to the server was unsuccessful.",
                    mWebView.getUrl());
        }
    };
    private MyWebChromeClient mWebChromeClient;

    // Creates a new instance of WebViewFragment.
    public static WebViewFragment newInstance(Bundle bundle) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static WebViewFragment newInstance(String url, String title, boolean toolbar, boolean moreMenu,
                                              boolean openInNewWindow, boolean noRefresh, boolean noRequest) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL_EXTRA, url);
        // An empty title is not stored, so the page's own title can fill the toolbar later through
        // onReceivedTitle.
        if (!TextUtils.isEmpty(title)) {
            bundle.putString(TITLE_EXTRA, title);
        }

        bundle.putBoolean(SHOW_TOOLBAR, toolbar);
        bundle.putBoolean(SHOW_MORE_MENU, moreMenu);
        bundle.putBoolean(OPEN_IN_NEW_WINDOW, openInNewWindow);
        bundle.putBoolean(NO_REFRESH, noRefresh);
        bundle.putBoolean(NO_REQUEST, noRequest);

        fragment.setArguments(bundle);
        return fragment;
    }

    public WebViewFragment() {
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        EventBus.getDefault().register(this);
        mLoadDataStateView = (LoadDataStateView) v.findViewById(R.id.load_data_state_view);
        mLoadDataStateView.setOnRetryListener(new LoadDataStateView.OnRetryListener() {
            @Override
            public void retryLoadData() {
                // Retry with a URL clears the error and reloads; with no URL the view stays in the
                // error state.
                if (!TextUtils.isEmpty(mUrl)) {
                    mLoading = true;
                    mError = false;
                    mWebView.removeCallbacks(mTimeoutChecker);
                    updateView();
                    reloadUrl();
                } else {
                    mError = true;
                    updateView();
                }
            }
        });
        mPtrFrameLayout = (PtrFrameLayout) v.findViewById(R.id.ptr_frame_layout);
        RefreshHeaderView refreshHeaderView = new RefreshHeaderView(getActivity());
        mPtrFrameLayout.disableWhenHorizontalMove(true);
        mPtrFrameLayout.setHeaderView(refreshHeaderView);
        mPtrFrameLayout.addPtrUIHandler(refreshHeaderView);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mLoading = true;
                mError = false;
                mWebView.removeCallbacks(mTimeoutChecker);
                updateView();
                reloadUrl();
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Always true, so whether a pull is possible depends only on the layout being
                // enabled, which the scroll listener and mNoRefresh control.
                return true;
            }
        });

        mWebView = (ScrollWebView) v.findViewById(R.id.web_view);
        mWebView.setTag(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ScrollWebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
        mWebView.setOnScrollChangeListener(new ScrollWebView.OnScrollChangeListener() {
            @Override
            public void onPageEnd(int l, int t, int oldl, int oldt) {

            }

            @Override
            public void onPageTop(int l, int t, int oldl, int oldt) {
                // Any scroll disables pull-to-refresh and reaching the top enables it again unless
                // refresh is off, so a pull only works at the top of the page.
                if (!mNoRefresh) mPtrFrameLayout.setEnabled(true);
            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                mPtrFrameLayout.setEnabled(false);
            }
        });
        mCustomViewContainer = (FrameLayout) v.findViewById(R.id.web_custom);
        mToolBar = v.findViewById(R.id.ll_toolbar);
        mTitleView = (TextView) v.findViewById(R.id.tv_title);
        mBackView = (TextView) v.findViewById(R.id.iv_back);
        // Flags are read once here; offRefresh and onRefresh can change mNoRefresh later.
        mOpenInNewWindow = getArguments().getBoolean(OPEN_IN_NEW_WINDOW);
        mNoRefresh = getArguments().getBoolean(NO_REFRESH, false);
        mNoRequest = getArguments().getBoolean(NO_REQUEST, false);
        mPtrFrameLayout.setEnabled(!mNoRefresh);

        mShowToolbar = getArguments().getBoolean(SHOW_TOOLBAR, true);
        mShowMoreMenu = getArguments().getBoolean(SHOW_MORE_MENU, true);
        if (mShowToolbar) {
            mToolBar.setVisibility(View.VISIBLE);
            mBackView.setOnClickListener(this);
        } else {
            mToolBar.setVisibility(View.GONE);
        }

        mUrl = getArguments().getString(URL_EXTRA);
        mTitle = getArguments().getString(TITLE_EXTRA);
        setTitle(mTitle);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
        // Must run after the web view is found and before a page loads, so the removed interfaces
        // are never visible to page script.
        fixCVE2014_1939();
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The token is appended directly to the default user agent, with no separator.
        mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + "tequan");
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mMyWebViewClient = new MyWebViewClient();
        mWebView.setWebViewClient(mMyWebViewClient);
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());
        // InjectedChromeClient receives the injection name and HostJsScope, which it exposes to
        // page script under that name.
        mWebChromeClient = new MyWebChromeClient("HostApp", HostJsScope.class);
        mWebView.setWebChromeClient(mWebChromeClient);

        //for the scale
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // fixedUrl returns its input, so mUrl is kept exactly as passed in.
        mUrl = fixedUrl(mUrl);
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return WebViewFragment.this.onBackPressed();
                    }
                }
                return false;
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // No page loads here. With a URL the view shows the loading state and the load waits for
        // reloadOnDemand, first reached from onResume; with no URL the error view is shown at
        // once.
        super.onViewCreated(view, savedInstanceState);
        if (TextUtils.isEmpty(mUrl)) {
            mError = true;
        } else {
            mReloadPending = true;
            mLoading = true;
            mError = false;
        }
        updateView();
    }

    @Override
    public void onDestroyView() {
        // The timeout is removed before destroy so the runnable never runs against a destroyed web
        // view.
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        mWebView.removeCallbacks(mTimeoutChecker);
        mWebView.destroy();
    }

    public void onEventMainThread(LoginUserChangedEvent event) {
        // If the fragment is not resumed or not visible now, the reload waits for the next
        // onResume or visibility change.
        mReloadPending = true;
        reloadOnDemand();
    }

    public void onEventMainThread(HostJsScope.RefreshEvent event) {
        mReloadPending = true;
        reloadOnDemand();
    }

    /**
     * One callback per type; registering the same type again replaces the earlier callback.
     */
    public void registerEvent(String type, JsCallback jsCallback) {
        mCallbackMap.put(type, jsCallback);
    }

    private void reloadOnDemand() {
        // The pending flag is cleared before loading, so repeated calls from onResume,
        // setUserVisibleHint and events load only once per request. Before the first load getUrl
        // is null and mUrl is loaded; after that the current page reloads, so if the user has
        // moved to page B, a login change reloads B.
        if (isResumed() && getUserVisibleHint() && mReloadPending) {
            Log.v("WebViewFragment", "reloadOnDemand " + mWebView.getUrl());
            mReloadPending = false;
            mLoading = true;
            mError = false;
            mWebView.removeCallbacks(mTimeoutChecker);
            updateView();
            if (mWebView.getUrl() == null) {
                mWebView.loadUrl(mUrl);
            } else {
                reloadUrl();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can run before the view exists; isResumed() is then false, so reloadOnDemand
        // returns before touching mWebView.
        super.setUserVisibleHint(isVisibleToUser);
        reloadOnDemand();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // WebView.onResume is called through reflection and any exception is swallowed, so
            // where the call fails it is skipped.
            Class.forName("android.webkit.WebView").getMethod("onResume").invoke(mWebView);
        } catch (Exception e) {

        }
        reloadOnDemand();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(mWebView);
        } catch (Exception e) {

        }
        // A load paused midway is not timed out; the runnable is posted again only by the next
        // onPageStarted.
        mWebView.removeCallbacks(mTimeoutChecker);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen closes a full-screen video, which also restores the window flags and
        // orientation.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The window full-screen flag is cleared when the requested orientation equals
        // ORIENTATION_PORTRAIT and set otherwise.
        if (getActivity().getRequestedOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                try {
                    // Any exception is swallowed, including the NullPointerException thrown when
                    // the fragment is detached and getActivity() is null.
                    getActivity().onBackPressed();
                } catch (Exception e) {
                }
                break;
        }
    }

    public boolean onBackPressed() {
        // Returns true only when it closed a custom view, which is the only back action this
        // fragment takes.
        boolean back = false;
        if (inCustomView()) {
            hideCustomView();
            back = true;
        }
        return back;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    class MyWebChromeClient extends InjectedChromeClient {

        public MyWebChromeClient(String injectedName, Class injectedCls) {
            super(injectedName, injectedCls);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress reaches InjectedChromeClient only while no error is set.
            if (!mError) {
                super.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // The page title is used only with the toolbar shown and no title given. Once mTitle
            // is set it is non-empty, so later pages never replace it.
            if (mShowToolbar && TextUtils.isEmpty(mTitle)) {
                mTitle = title;
                WebViewFragment.this.setTitle(mTitle);
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // delegate to the two-argument variant
            onShowCustomView(view, callback);
        }

        //for video
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // When a custom view is already shown, the old one is hidden and the new callback is
            // told at once that its view is hidden, so the new view is never displayed.
            if (mCustomView != null) {
                onHideCustomView();
                callback.onCustomViewHidden();
            } else {
                mCustomView = view;
                // Full screen is entered before the web view is hidden and the video is added; the
                // callback is kept so onHideCustomView can report the close.
                toggleFullScreen(true);
                mToolBar.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                mCustomViewContainer.addView(view);
                mCustomViewContainer.bringToFront();
                mCustomViewCallback = callback;
            }
        }

        @Override
        public void onHideCustomView() {
            // Returns early when nothing is shown, so repeated calls from onStop and the back key
            // do nothing.
            if (mCustomView == null)
                return;
            toggleFullScreen(false);
            // The toolbar is restored only if the arguments enabled it, undoing the hide done in
            // onShowCustomView.
            if (mShowToolbar)
                mToolBar.setVisibility(View.VISIBLE);
            if (mWebView != null)
                mWebView.setVisibility(View.VISIBLE);
            if (mCustomViewContainer != null) {
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomViewCallback.onCustomViewHidden();
            }
            mCustomView = null;
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }
    }

    // URLs already overridden recently; cleared shortly after so repeated redirects are not handled twice
    private List<String> overrideUrls = new ArrayList<>();

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!TextUtils.isEmpty(url)) {
                // Any URL containing ".apk" is handed to whatever activity handles ACTION_VIEW
                // instead of loading in the page; failures such as no handler are swallowed.
                if (url.indexOf(".apk") != -1) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(downloadIntent);
                    } catch (Exception e) {

                    }
                } else {
                    // URLs matching either of these two video page patterns are not loaded into
                    // the web view.
                    String regex = "m\\.v\\.huya\\.com/sdkplay/([0-9]+)";
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(url);

                    String regex2 = "video\\.duowan\\.cn/sdkplay/([0-9]+)";
                    Pattern p2 = Pattern.compile(regex2);
                    Matcher m2 = p2.matcher(url);
                    if (m.find()) {
                        m.group(1);
                    } else if (m2.find()) {
                        m2.group(1);
                    } else {
                        url = fixedUrl(url);
                        // A link back to the start URL is ignored. A URL already in overrideUrls
                        // is skipped until the timer empties the list, so a redirect that reaches
                        // X twice within 1.5 s loads X once.
                        if (!mUrl.equals(url)) {
                            if (!overrideUrls.contains(url)) {
                                overrideUrls.add(url);
                                // New-window mode opens another WebViewActivity and passes the
                                // URL, a null title and the current no-refresh flag; without a
                                // context it falls back to loading in place.
                                if (mOpenInNewWindow && getContext() != null) {
                                    WebViewActivity.start(getContext(), url, null, true, true, true, mNoRefresh);
                                } else {
                                    mWebView.loadUrl(url);
                                }
                                clearOverrideUrls();
                            }
                        }
                    }
                    Log.v("url", url);
                }
            }

            return true;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start drops the previous page's callbacks and restarts the timeout from
            // zero.
            Log.v("WebViewFragment", "onPageStarted " + url);
            super.onPageStarted(view, url, favicon);
            mLoading = true;
            mError = false;
            mCallbackMap.clear();
            mWebView.removeCallbacks(mTimeoutChecker);
            mWebView.postDelayed(mTimeoutChecker, TIMEOUT);
            updateView();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // mError is left as is, so a page that finishes after an error still shows the error
            // view.
            mLoading = false;
            mWebView.removeCallbacks(mTimeoutChecker);
            updateView();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v("WebViewFragment", "onReceivedError " + errorCode + " " + description + " " + failingUrl);
            mError = true;
            mWebView.removeCallbacks(mTimeoutChecker);
            updateView();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.v("WebViewFragment", "onReceivedSslError " + error.toString());
            handler.cancel();
            mError = true;
            mWebView.removeCallbacks(mTimeoutChecker);
            updateView();
        }
    }

    /**
     * Every download URL is handed to an external ACTION_VIEW handler; exceptions, for example
     * when no handler exists, are swallowed.
     */
    class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {
                Uri uri = Uri.parse(url);
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(downloadIntent);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Removes three named JavaScript interfaces that the platform WebView can expose;
     * removeJavascriptInterface exists from API 11, hence the version checks.
     */
    private void fixCVE2014_1939() {
        // Fix CVE-2014-1939
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
        }
    }

    private void updateView() {
        // Error: the state view shows the error and the refresh layout and web view are hidden;
        // INVISIBLE keeps the web view's layout. refreshComplete ends any pull in progress.
        if (mError) {
            mLoadDataStateView.updateView(LoadDataStateView.STATE_ERROR);
            mPtrFrameLayout.setVisibility(View.GONE);
            mPtrFrameLayout.refreshComplete();
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            if (mLoading) {
                // While loading, the page stays visible if the web view shows a URL other than
                // mUrl or a pull refresh is running; otherwise the full loading screen is shown.
                // Before the first load getUrl is null, so the first branch is taken. A retry on
                // mUrl itself gives the loading screen, while following a link keeps the old page
                // visible.
                if (!mUrl.equals(mWebView.getUrl()) || mPtrFrameLayout.isRefreshing()) {
                    mLoadDataStateView.updateView(LoadDataStateView.STATE_LOADED);
                    mPtrFrameLayout.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mLoadDataStateView.updateView(LoadDataStateView.STATE_LOADING);
                    mPtrFrameLayout.setVisibility(View.INVISIBLE);
                    mWebView.setVisibility(View.INVISIBLE);
                }
            } else {
                // Loaded: everything is shown and any pull-to-refresh animation is ended.
                mLoadDataStateView.updateView(LoadDataStateView.STATE_LOADED);
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                mPtrFrameLayout.refreshComplete();
                mWebView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void reloadUrl() {
        // Reloads whatever page the web view shows, not mUrl, so navigation inside the page is
        // kept; mUrl is used only before anything has loaded.
        if (mWebView.getUrl() != null) {
            mWebView.loadUrl(mWebView.getUrl());
        } else {
            mWebView.loadUrl(mUrl);
        }
    }

    private boolean inCustomView() {
        return (mCustomView != null);
    }

    private void hideCustomView() {
        // Goes through the chrome client so the restore steps and the callback notice in
        // onHideCustomView run.
        if (mWebChromeClient != null) {
            mWebChromeClient.onHideCustomView();
        }
    }

    /**
     * toggle fullscreen mode. if fullscreen is true, it will force into
     * landscape and hide the status bar
     */
    private void toggleFullScreen(boolean fullscreen) {
        if (fullscreen) {
            if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // The screen is also kept on while in full screen; the else branch clears both flags.
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {
            // Leaving full screen always requests portrait, whatever orientation was in effect
            // before entering.
            if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    private void clearOverrideUrls() {
        // Each call starts its own 1.5 s timer that empties the whole list. A URL added at 1.4 s
        // into an earlier timer is cleared 0.1 s later, not 1.5 s later.
        new CountDownTimer(1500, 500) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (overrideUrls != null) {
                    overrideUrls.clear();
                }
            }
        }.start();
    }

    /**
     * Turns pull-to-refresh off at run time; the scroll listener also checks mNoRefresh, so
     * reaching the top does not turn it back on.
     */
    public void offRefresh() {
        mNoRefresh = true;
        mPtrFrameLayout.setEnabled(false);
    }

    /**
     * Turns pull-to-refresh back on and lets the scroll listener enable it again at the top of the
     * page.
     */
    public void onRefresh() {
        mNoRefresh = false;
        mPtrFrameLayout.setEnabled(true);
    }

    /**
     * Returns its input as is; it runs on both the start URL and link URLs, so the comparisons
     * with mUrl use the same form.
     */
    private String fixedUrl(String url) {

        return url;
    }

}
