/*
 * Keeps the signed-in user across app runs. It stores the user's fields in a private preferences
 * file, keeps a JSON list of accounts used before, and copies the user's cookie into the WebView
 * cookie store and into a process-wide java.net CookieManager. init() must run before
 * getInstance() returns anything but null; the constructor loads the saved user, syncs cookies and
 * publishes the user through LoginStatus. login() and logout() update the stored fields, account
 * list, cookies and LoginStatus in that order, while shortcutLogin() refreshes only the udb
 * cookie.
 */
package com.quadavan.privilege.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quadavan.privilege.common.utils.StringUtils;
import com.quadavan.privilege.login.api.ApiClient2;
import com.quadavan.privilege.login.api.LoginEvent;
import com.quadavan.privilege.login.internal.LoginClient;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class LoginController {
    /**
     * Preference file name and keys for the current user's fields; clearLoginInfo removes all of
     * them together.
     */
    private static final String LOGIN_PREFS = "login";
    private static final String USER_ID = "userId";
    private static final String USER_NAME = "userName";
    private static final String USER_COOKIE = "userCookie";
    private static final String YY_UID = "yyuid";
    private static final String UDB_COOKIE = "udbCookie";

    /**
     * Time of the last successful shortcut refresh; logout removes it.
     */
    private static final String SHORTCUT_LOGIN_TIME = "shortcut_login_time";

    private static LoginController sInstance;

    private static final Gson GSON = new Gson();
    /**
     * Key of the JSON array of stored accounts.
     */
    private static final String ACCOUNT_LIST = "accountList";

    /**
     * Set as the default CookieHandler when the class loads, so HttpURLConnection requests in the
     * process share the store that syncSessionCookie fills.
     */
    private static CookieManager sCookieManager = new CookieManager();

    private Context mContext;
    private SharedPreferences mPrefs;

    static {
        CookieHandler.setDefault(sCookieManager);
    }

    /**
     * Only the first call creates the instance and keeps its context; LoginClient.init runs on
     * every call.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new LoginController(context);
        }
        LoginClient.init(context);
    }

    public static LoginController getInstance() {
        return sInstance;
    }

    // 不允许外部类new该类
    private LoginController(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE);
        LoginUser user = loadLoginInfo();
        syncSessionCookie(user);
        LoginStatus.setLoginUser(user);
    }

    public static Intent getLoginIntent(Context context) {
        return LoginActivity.getLoginIntent(context);
    }

    public static Intent getAccountManagerIntent(Context context) {
        return AccountManagerActivity.getAccountManagerIntent(context);
    }

    /**
     * Exact string comparison against one fixed address, so any extra path, query or missing slash
     * gives false.
     */
    public static boolean isWebOperationFinished(String url) {
        return "https://aq.yy.com/".equals(url);
    }

    void login(LoginUser user) {
        // Caches are cleared first, so data cached for the previous user is not served to the new
        // one.
        ApiClient2.clearUserCaches();
        saveLoginInfo(user);
        insertIntoAccountList(user);
        syncSessionCookie(user);
        LoginStatus.setLoginUser(user);
    }

    public void logout() {
        final LoginUser currentUser = LoginStatus.getLoginUser();
        // Does nothing when no one is logged in. Otherwise the user is replaced by an empty
        // LoginUser with userId 0, which isLogin treats as logged out, so the cookie stores end up
        // empty.
        if (currentUser.isLogin()) {
            ApiClient2.clearUserCaches();
            clearLoginInfo();
            deleteFromAccountList(new HashSet<Integer>() {
                {
                    add(currentUser.getUserId());
                }
            });
            LoginUser user = new LoginUser();
            syncSessionCookie(user);
            LoginStatus.setLoginUser(user);
            EventBus.getDefault().post(new LoginEvent());
        }
    }

    public void shortcutLogin() {
        // The yyuid is captured before the call, so a result that arrives after a switch of
        // account is still matched to the right user.
        final long yyuid = LoginStatus.getLoginUser().getYyuid();
        if (LoginStatus.getLoginUser().isLogin() && yyuid > 0) {
            LoginClient.shortcutLogin(yyuid, new LoginClient.ShortcutLoginListener() {
                @Override
                public void onResult(String udbCookie) {
                    // The stored fields and the live user get the cookie only if that account is
                    // still current; the account list entry is updated either way.
                    if (yyuid == LoginStatus.getLoginUser().getYyuid()) {
                        mPrefs.edit().putString(UDB_COOKIE, udbCookie).putLong(SHORTCUT_LOGIN_TIME, System.currentTimeMillis()).apply();
                        LoginStatus.getLoginUser().setUdbCookie(udbCookie);
                    }
                    updateAccountCookie(yyuid, udbCookie);
                }

                @Override
                public void onFail(String message) {
                }
            });
        }
    }

    private void saveLoginInfo(LoginUser user) {
        int userId = user.getUserId();
        String userName = user.getUserName();
        String userCookie = user.getUserCookie();
        long yyuid = user.getYyuid();
        String udbCookie = user.getUdbCookie();
        mPrefs.edit().putInt(USER_ID, userId).putString(USER_NAME, userName).putString(USER_COOKIE, userCookie).putLong(YY_UID, yyuid)
                .putString(UDB_COOKIE, udbCookie).apply();
    }

    private LoginUser loadLoginInfo() {
        // The defaults give userId 0 on first run, so the loaded user counts as not logged in.
        int userId = mPrefs.getInt(USER_ID, 0);
        String userName = mPrefs.getString(USER_NAME, "");
        String userCookie = mPrefs.getString(USER_COOKIE, "");
        long yyuid = mPrefs.getLong(YY_UID, 0);
        String udbCookie = mPrefs.getString(UDB_COOKIE, "");
        return new LoginUser(userId, userName, userCookie, yyuid, udbCookie);
    }

    private void clearLoginInfo() {
        mPrefs.edit().remove(USER_ID).remove(USER_NAME).remove(USER_COOKIE).remove(YY_UID).remove(UDB_COOKIE).remove(SHORTCUT_LOGIN_TIME).apply();
    }

    private void insertIntoAccountList(LoginUser user) {
        ArrayList<LoginUser> accountList = loadAccountList();
        if (accountList == null) {
            accountList = new ArrayList<LoginUser>();
        }
        // A user already in the list by userId is replaced in place, keeping its position;
        // otherwise the user is appended at the end.
        for (int i = 0; i < accountList.size(); i++) {
            LoginUser account = accountList.get(i);
            if (account.getUserId() == user.getUserId()) {
                accountList.set(i, user);
                saveAccountList(accountList);
                return;
            }
        }
        accountList.add(user);
        saveAccountList(accountList);
    }

    void deleteFromAccountList(HashSet<Integer> userIdSet) {
        if (userIdSet == null || userIdSet.size() == 0) {
            return;
        }
        ArrayList<LoginUser> accountList = loadAccountList();
        if (accountList == null || accountList.size() == 0) {
            return;
        }
        boolean modified = false;
        // Walks backwards, so remove(i) never shifts an element that is still to be checked.
        for (int i = accountList.size() - 1; i >= 0; i--) {
            LoginUser account = accountList.get(i);
            if (userIdSet.contains(account.getUserId())) {
                accountList.remove(i);
                modified = true;
            }
        }
        if (modified) {
            saveAccountList(accountList);
        }
    }

    /**
     * Returns null when the key is missing or empty or the JSON is malformed, so callers must
     * handle null.
     */
    ArrayList<LoginUser> loadAccountList() {
        ArrayList<LoginUser> accountList = null;
        String json = mPrefs.getString(ACCOUNT_LIST, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                accountList = GSON.fromJson(json, new TypeToken<ArrayList<LoginUser>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                // ignore
            }
        }
        return accountList;
    }

    private void updateAccountCookie(long yyuid, String udbCookie) {
        ArrayList<LoginUser> accountList = loadAccountList();
        if (accountList == null || accountList.size() == 0) {
            return;
        }
        LoginUser account = null;
        // Only the first entry with a matching yyuid gets the new cookie; the list is saved in
        // every case.
        for (int i = 0; i < accountList.size(); i++) {
            account = accountList.get(i);
            if (account.getYyuid() == yyuid) {
                accountList.get(i).setUdbCookie(udbCookie);
                break;
            }
        }
        saveAccountList(accountList);
    }

    private void saveAccountList(ArrayList<LoginUser> accountList) {
        // An empty or null list removes the key, so loadAccountList then returns null.
        if (accountList != null && accountList.size() > 0) {
            mPrefs.edit().putString(ACCOUNT_LIST, GSON.toJson(accountList)).apply();
        } else {
            mPrefs.edit().remove(ACCOUNT_LIST).apply();
        }
    }

    /**
     * Both cookie stores are wiped before anything is added, so a logged-out user leaves no
     * cookies at all.
     */
    private void syncSessionCookie(LoginUser user) {
        CookieSyncManager.createInstance(mContext);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        sCookieManager.getCookieStore().removeAll();

        if (user.isLogin()) {
            List<String> domains = new ArrayList<String>(Arrays.asList(".duowan.com", ".duowan.cn"));
            String userCookie = user.getCookie();
            // For a logged-in user the combined userCookie and udbCookie string is turned into
            // Set-Cookie values for two fixed domains. Each value goes into the WebView store for
            // both hosts and into the java.net store as one Set-Cookie header for a single API
            // URI.
            List<String> cookies = StringUtils.getSetCookie(userCookie, domains);
            for (String cookie : cookies) {
                cookieManager.setCookie("duowan.com", cookie);
                cookieManager.setCookie("duowan.cn", cookie);
            }

            try {
                Map<String, List<String>> cookieMap = new HashMap<String, List<String>>();
                cookieMap.put("Set-Cookie", cookies);
                sCookieManager.put(URI.create("http://ms-api.duowan.com/"), cookieMap);
            } catch (IOException e) {
                // ignore
            }
        }
        // Pushes the WebView cookie changes to persistent storage.
        CookieSyncManager.getInstance().sync();
    }
}
