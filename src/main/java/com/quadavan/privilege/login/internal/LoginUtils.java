/*
 * Packs a LoginUser into Intent extras and rebuilds it from them, so a login result can pass
 * between Android components. generateLoginResult writes five extras under private keys, and
 * getLoginResultFromIntent reads them back with the same keys.
 */
package com.quadavan.privilege.login.internal;

import android.content.Intent;

import com.quadavan.privilege.login.LoginUser;

public class LoginUtils {
	
	private static final String USER_ID = "com.duowan.bbs.login.USER_ID";
	private static final String USER_NAME = "com.duowan.bbs.login.USER_NAME";
	private static final String USER_COOKIE = "com.duowan.bbs.login.USER_COOKIE";
	private static final String YY_UID = "com.duowan.bbs.login.YY_UID";
	private static final String UDB_COOKIE = "com.duowan.bbs.login.UDB_COOKIE";
	
	public static Intent generateLoginResult(LoginUser userInfo) {
		Intent intent = new Intent();
		intent.putExtra(USER_ID, userInfo.getUserId());
		intent.putExtra(USER_NAME, userInfo.getUserName());
		intent.putExtra(USER_COOKIE, userInfo.getUserCookie());
		intent.putExtra(YY_UID, userInfo.getYyuid());
		intent.putExtra(UDB_COOKIE, userInfo.getUdbCookie());
		
		return intent;
	}
	
	public static LoginUser getLoginResultFromIntent(Intent intent) {
		LoginUser loginUser = null;
		// Returns null when the intent is null or lacks the id, name or cookie extras. The yyuid
		// and UDB cookie are optional and fall back to 0 and null.
		if (intent == null || !intent.hasExtra(USER_ID) || !intent.hasExtra(USER_NAME)
				|| !intent.hasExtra(USER_COOKIE)) {
			
		} else {
			int userId = intent.getIntExtra(USER_ID, 0);
			String userName = intent.getStringExtra(USER_NAME);
			String userCookie = intent.getStringExtra(USER_COOKIE);
			long yyuid = intent.getLongExtra(YY_UID, 0);
			String udbCookie = intent.getStringExtra(UDB_COOKIE);
			loginUser = new LoginUser(userId, userName, userCookie, yyuid, udbCookie);
		}
		return loginUser;
	}
	
}
