/*
 * Static methods that a web page calls through the bridge, each receiving the calling WebView
 * first. Several reach the hosting WebViewFragment through the WebView's tag, so the tag must hold
 * that fragment before the page calls them. The others start activities from the WebView's
 * context, show a dialog, post events to the default EventBus, or return installed app names as
 * JSON.
 */
package com.quadavan.privilege.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import cn.pedant.SafeWebViewBridge.JsCallback;

import com.google.gson.Gson;
import com.quadavan.privilege.PrivilegeApplication;
import com.quadavan.privilege.R;
import com.quadavan.privilege.login.LoginController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a scope compatible with the JS side. All methods here are exposed to JS side.
 */
public class HostJsScope {

    /**
     * Going through the activity's back handling lets WebViewActivity offer the press to the
     * fragment first; nothing happens if the context is not an Activity.
     */
    public static void goBack(WebView webView){
        if (webView.getContext() instanceof Activity){
            ((Activity)webView.getContext()).onBackPressed();
        }
    }

    public static void openPlayerInfo(WebView webView, String usePn, String zone){

    }


    /**
     * The dialog cannot be cancelled by back or outside taps, so only the OK button closes it.
     */
    public static void alert(WebView webView, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setTitle(webView.getContext().getString(R.string.dialog_title_system_msg));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Always passes false for openInNewWindow and noRefresh, unlike the short
     * WebViewActivity.start form.
     */
    public static void open(WebView webView,String url, String title, boolean showToolbar, boolean showMore){
        WebViewActivity.start(webView.getContext(), url,title,showToolbar,showMore,false,false);
    }

    public static void login(WebView webView){
        Intent intent = LoginController.getLoginIntent(webView.getContext());
        webView.getContext().startActivity(intent);
    }

    /**
     * Sign and scroll events use the same registerEvent call, so only the event name tells them
     * apart.
     */
    public static void registerSignEvent(WebView webView, String eventName,JsCallback jsCallback){
        WebViewFragment view = (WebViewFragment) webView.getTag();
        view.registerEvent(eventName,jsCallback);
    }

    public static void registerScrollEvent(WebView webView, String eventName,JsCallback jsCallback){
        WebViewFragment view = (WebViewFragment) webView.getTag();
        view.registerEvent(eventName,jsCallback);
    }

    public static void postRefreshEvent(WebView webView){
        EventBus.getDefault().post(new RefreshEvent());
    }

    public static void offRefresh(WebView webView){
        WebViewFragment view = (WebViewFragment) webView.getTag();
        view.offRefresh();
    }

    public static void onRefresh(WebView webView){
        WebViewFragment view = (WebViewFragment) webView.getTag();
        view.onRefresh();
    }

    /**
     * Leaves the page first through goBack, then posts an MZIDEvent for whichever subscriber
     * handles it.
     */
    public static void openBBS(WebView webView){
        goBack(webView);
        EventBus.getDefault().post(new MZIDEvent());
    }

    public static String getAppInfos(WebView webView){
        List<PackageInfo> packages = PrivilegeApplication.getInstance().getPackageManager().getInstalledPackages(0);
        int len = packages.size();
        List<AppInfo> appInfos = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            PackageInfo appInfo = packages.get(i);
            // Skips every package whose name contains "android" anywhere, such as
            // com.android.settings; labels are loaded through the package manager.
            if (appInfo.packageName.indexOf("android") == -1){
                AppInfo info = new AppInfo();
                info.packageName = appInfo.packageName;
                info.appName = appInfo.applicationInfo.loadLabel(PrivilegeApplication.getInstance().getPackageManager()).toString();
                appInfos.add(info);
            }
        }
        // Gson produces an array like [{"appName":"...","packageName":"..."}], or [] when no
        // package passes the filter.
        return new Gson().toJson(appInfos);
    }

    public static void setTitle(WebView webView, String title) {
        WebViewFragment view = (WebViewFragment) webView.getTag();
        view.setTitle(title);
    }

    public static class AppInfo{
        public String appName;
        public String packageName;
    }

    public static class SignEvent {
        public final String type;
        public SignEvent(String type) {
            this.type = type;
        }
    }
    /**
     * Marker events carry no data; subscribers react to the event type alone.
     */
    public static class RefreshEvent{
    }
    public static class MZIDEvent{
    }
}
