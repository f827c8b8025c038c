/*
 * Hosts one WebViewFragment and builds it from intent extras. The start and generateIntent helpers
 * put the URL, an optional title and four flags into a bundle under fixed keys, and onCreate
 * passes that bundle to WebViewFragment.newInstance. When the activity is recreated it looks up
 * the existing fragment instead of adding another, and back presses go to the fragment first.
 */
package com.quadavan.privilege.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quadavan.privilege.R;
import com.quadavan.privilege.base.BaseActivity;

public class WebViewActivity extends BaseActivity {

    private WebViewFragment webViewFragment;

    public static void start(Context context, String url, String title, boolean showToolbar, boolean showMore, boolean openInNewWindow, boolean noRefresh) {
        Intent intent = generateIntent(context,url,title,showToolbar,showMore,openInNewWindow,noRefresh);
        context.startActivity(intent);
    }
    /**
     * This short form sets all four flags to true.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = generateIntent(context,url,title,true,true,true,true);
        context.startActivity(intent);
    }

    public static Intent generateIntent(Context context, String url, String title, boolean showToolbar, boolean showMore, boolean openInNewWindow, boolean noRefresh) {
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // An empty or null title is left out of the bundle rather than stored.
        if (!TextUtils.isEmpty(title)) {
            bundle.putString("title", title);
        }
        bundle.putBoolean("show_toolbar", showToolbar);
        bundle.putBoolean("show_more_menu", showMore);
        bundle.putBoolean("open_in_new_window", openInNewWindow);
        bundle.putBoolean("no_refresh", noRefresh);
        intent.putExtras(bundle);
        return intent;
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // On recreation the fragment manager has already restored the fragment, so adding a new
        // one would put a second copy in the container.
        if (savedInstanceState != null) {
            webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            webViewFragment = WebViewFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, webViewFragment).commit();
        } else {
            // Without extras there is no URL to load, so the activity closes itself.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs when the fragment is missing, not attached, or its own
        // onBackPressed returns false.
        if (webViewFragment == null || !webViewFragment.isAdded() || !webViewFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
