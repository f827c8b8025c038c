/*
 * Drives WebViewActivity and its web fragment through Robolectric's WebView shadow. The captured
 * WebViewClient, WebChromeClient and download listener are called by hand to play page events. The
 * tests cover the intent extras and settings, the load state through start, finish, error, timeout
 * and SSL error, and pull to refresh. They also cover link routing, the HostApp bridge the page
 * calls through prompt messages, reloads on refresh or login events, and back presses with a full
 * screen view shown. open sets the activity and web fields that every other helper reads, so it
 * must run first.
 */
package com.quadavan.privilege.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.pedant.SafeWebViewBridge.JsCallback;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.R;
import com.quadavan.privilege.common.widget.view.LoadDataStateView;
import com.quadavan.privilege.login.LoginActivity;
import com.quadavan.privilege.login.LoginUserChangedEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import static com.quadavan.privilege.common.widget.view.LoadDataStateView.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WebViewFragmentTest extends AppTestBase {
    private static final String URL = "http://pages.test/a";
    private WebViewActivity activity;
    private WebView web;

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.web_view);
    }

    /**
     * Builds the intent through generateIntent; the two true flags are the same in every test, and
     * only newWindow and noRefresh vary.
     */
    private void open(boolean newWindow, boolean noRefresh) {
        open(WebViewActivity.generateIntent(Robolectric.setupActivity(Activity.class), URL, null, true, true, newWindow, noRefresh));
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private int state() {
        return ((LoadDataStateView) activity.findViewById(R.id.load_data_state_view)).getLoadDataState();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String last() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The page loads and gets the bridge; as in a WebView, loading the script keeps the page's address. */
    private void loadPage() {
        // Start, progress 100 and finish, in that order, take the state view to loaded.
        client().onPageStarted(web, URL, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).pushEntryToHistory(URL);
        client().onPageFinished(web, URL);
    }

    /** Records whether web contents debugging was turned on. */
    @Implements(WebView.class)
    public static class DebugFlagWebView extends ShadowWebView {
        /**
         * Stays null unless the activity calls the setter, so the FALSE check also shows that the
         * call was made.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebugFlagWebView.class)
    public void startOpensThePageWithItsTitleAndSettings() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        WebViewActivity.start(caller, URL, "T");
        open(shadowOf(caller).getNextStartedActivity());
        // The title from start's intent is shown, and URL is loaded at once.
        assertEquals("T", text(R.id.tv_title));
        assertEquals(URL, last());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getUserAgentString().endsWith("tequan"));
        assertEquals(Boolean.FALSE, DebugFlagWebView.debugging); // a release build

        WebViewActivity.start(caller, URL, null);
        open(shadowOf(caller).getNextStartedActivity());
        // With no title in the intent, the page's title from onReceivedTitle fills the title bar.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page");
        assertEquals("Page", text(R.id.tv_title));
        WebViewActivity.start(caller, null, "T");
        open(shadowOf(caller).getNextStartedActivity());
        // A null URL goes straight to the error state.
        assertEquals(STATE_ERROR, state());
    }

    @Test
    public void statesFollowTheLoadAndRetryReloads() {
        open(false, false);
        client().onPageStarted(web, URL, null);
        assertEquals(STATE_LOADING, state());
        loadPage();
        assertEquals(STATE_LOADED, state());
        // A load error after a finished page switches back to error, and retry loads URL again.
        client().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        assertEquals(STATE_ERROR, state());
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(URL, last());

        client().onPageStarted(web, URL, null);
        // A load that starts and never finishes reaches error once the looper passes 21 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(STATE_ERROR, state());
        client().onPageStarted(web, URL, null);
        // An SSL error on a started load also ends in the error state.
        client().onReceivedSslError(web, new SslErrorHandler() { }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, URL));
        assertEquals(STATE_ERROR, state());
    }

    private void touch(int action, int y) {
        long t = SystemClock.uptimeMillis();
        // Sends the touch to the pull-to-refresh frame at x 100 and the given y, stamped with the
        // current uptime.
        activity.findViewById(R.id.ptr_frame_layout).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
    }

    @Test
    public void pullAtTheTopReloadsUnlessRefreshIsOff() {
        open(false, false);
        loadPage();
        touch(MotionEvent.ACTION_DOWN, 10);
        // A 790 pixel pull from the top shows the release title; letting go shows the loading
        // title and reloads URL.
        touch(MotionEvent.ACTION_MOVE, 800);
        assertEquals(activity.getString(R.string.load_release_title), text(R.id.tv_refresh_title));
        touch(MotionEvent.ACTION_UP, 800);
        assertEquals(activity.getString(R.string.loading_title), text(R.id.tv_refresh_title));
        assertEquals(URL, last());
        // The header's Scroller reads the clock, which the paused looper's idle does not move.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));

        open(false, true);
        // Even back at the top after a scroll, the frame stays disabled when noRefresh is set.
        web.scrollTo(0, 300);
        web.scrollTo(0, 0);
        assertFalse(activity.findViewById(R.id.ptr_frame_layout).isEnabled());
    }

    @Test
    public void linksOpenByTheirKindAndOnlyOnceInAMoment() {
        open(true, false);
        String apk = "http://pages.test/g.apk", page = "http://pages.test/b";
        // The apk address goes out as an ACTION_VIEW intent on that address. In a newWindow
        // screen, a page address opens another web screen with it as the url extra.
        assertTrue(client().shouldOverrideUrlLoading(web, apk));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW + apk, view.getAction() + view.getDataString());
        client().shouldOverrideUrlLoading(web, page);
        assertEquals(page, started().getStringExtra("url"));
        // A second link load right away starts nothing; after two seconds of looper time it works
        // again.
        client().shouldOverrideUrlLoading(web, page);
        assertNull(started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        client().shouldOverrideUrlLoading(web, page);
        assertNotNull(started());
        // Downloads also go out as a view intent on their address.
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/octet-stream", 1);
        assertEquals(apk, started().getDataString());

        // Without newWindow a page link loads in this WebView and starts no activity.
        open(false, false);
        client().shouldOverrideUrlLoading(web, page);
        assertEquals(page, last());
        assertNull(started());
    }

    /**
     * Records every event posted to EventBus while registered, through the onEvent method EventBus
     * calls.
     */
    public static class Events extends ArrayList<Object> {
        public void onEvent(Object event) {
            add(event);
        }
    }

    /** The page's HostApp.method(args): the prompt message of the injected script, and its answer. */
    private JSONObject call(String method, String types, String args) throws Exception {
        // The confirm callback does nothing; the answer is read from getStringResult after
        // onJsPrompt returns.
        JsPromptResult result = new JsPromptResult(r -> { });
        // Single quotes become double quotes, so setTitle with Hi sends
        // {"method":"setTitle","types":["string"],"args":["Hi"]}.
        String message = ("{'method':'" + method + "','types':[" + types + "],'args':[" + args + "]}").replace('\'', '"');
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, URL, message, "", result));
        return new JSONObject(result.getStringResult());
    }

    @Test
    public void pageCallsReachTheHostScope() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        open(false, false);
        loadPage();
        // After the page finishes, the last URL loaded is the bridge script that defines
        // window.HostApp.
        assertTrue(last().contains("window.HostApp=o"));

        call("setTitle", "'string'", "'Hi'");
        assertEquals("Hi", text(R.id.tv_title));
        String app = "{'appName':'" + activity.getString(R.string.app_name) + "','packageName':'" + activity.getPackageName() + "'}";
        // getAppInfos answers with a result string holding the app name and package name as JSON.
        assertTrue(call("getAppInfos", "", "").getString("result").contains(app.replace('\'', '"')));
        // An unknown method answers with code 500.
        assertEquals(500, call("noSuchMethod", "", "").getInt("code"));
        call("alert", "'string'", "'hello'");
        assertEquals(activity.getString(R.string.dialog_title_system_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        call("open", "'string','string','boolean','boolean'", "'http://pages.test/c','C',true,false");
        assertEquals("C", started().getStringExtra("title"));
        call("login", "", "");
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

        // A function argument is passed as its index 0, so the kept callback later calls
        // HostApp.__callback(0, ...) with its arguments as a JSON array.
        call("registerSignEvent", "'string','function'", "'sign',0");
        // The callbacks are read by reflection from the fragment, which the WebView carries as its
        // tag.
        Field kept = WebViewFragment.class.getDeclaredField("mCallbackMap");
        kept.setAccessible(true);
        Map<String, JsCallback> callbacks = (Map<String, JsCallback>) kept.get(web.getTag());
        callbacks.get("sign").apply("ok", 1);
        assertEquals("javascript:HostApp.__callback(0,[\"ok\",1]);", last());
        // Starting a new page drops every kept callback.
        client().onPageStarted(web, URL, null);
        assertTrue(callbacks.isEmpty());

        call("offRefresh", "", "");
        assertFalse(activity.findViewById(R.id.ptr_frame_layout).isEnabled());
        call("onRefresh", "", "");
        assertTrue(activity.findViewById(R.id.ptr_frame_layout).isEnabled());
        // postRefreshEvent posts a RefreshEvent and openBBS posts an MZIDEvent, in that order, and
        // the screen is finishing afterwards.
        call("postRefreshEvent", "", "");
        call("openBBS", "", "");
        assertTrue(events.get(0) instanceof HostJsScope.RefreshEvent && events.get(1) instanceof HostJsScope.MZIDEvent);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageRefreshEventReloadsThePage() throws Exception {
        open(false, false);
        loadPage();
        // The screen reacts to its own RefreshEvent by reloading URL and showing the loading
        // state.
        call("postRefreshEvent", "", "");
        assertEquals(URL, last());
        assertEquals(STATE_LOADING, state());
    }

    @Test
    public void loginChangeReloadsAndBackLeavesVideoFirst() {
        open(false, false);
        loadPage();
        // A LoginUserChangedEvent reloads the page, even with a null user.
        EventBus.getDefault().post(new LoginUserChangedEvent(null));
        assertEquals(URL, last());
        assertEquals(STATE_LOADING, state());

        boolean[] hidden = {false};
        // A full screen view shows the web_custom container. The first back press hides it through
        // the callback and keeps the screen open with the WebView visible; the second press
        // finishes the activity.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_custom).getVisibility());
        activity.onBackPressed();
        assertTrue(hidden[0] && !activity.isFinishing() && web.getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
