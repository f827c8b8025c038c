/*
 * Signs a user in through the UDB open SDK, checks the result with the app's backend, and reports
 * every outcome through listener callbacks. Each login method sends its credentials to OpenUdbSdk
 * with the app id and a millisecond timestamp. handleLoginError turns a failed ack into an error
 * type. A clean ack goes to loginBackend, which exchanges a one-time ticket with ApiClient2 and
 * either builds a LoginUser or asks for activation, which activateUser completes. init configures
 * the SDK singleton once, guarded by sInit, and SDK failures are posted to listeners through the
 * shared sHandler.
 */
package com.quadavan.privilege.login.internal;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quadavan.privilege.common.utils.StringUtils;
import com.quadavan.privilege.login.LoginUser;
import com.quadavan.privilege.login.api.ApiClient2;
import com.quadavan.privilege.login.api.Rsp;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.JumpCode;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.entity.SendSmsCodeAck2;
import com.yy.android.udbopensdk.utils.Base64Tools;
import com.yy.android.udbopensdk.utils.CommonUtils;

public class LoginClient {

	public static final String YY_APP_ID = "YOUR_YY_APP_ID";
	public static final String YY_BUSIURL = "https://aq.yy.com/";
	public static final String YY_REGISTER_URL = "https://zc.yy.com/reg/wap/reg4Wap.do?appid="+YY_APP_ID + "&mode=wap&action=2";
	public static final String YY_FORGET_PASSWORD_URL = "https://aq.yy.com/p/pwd/fgt/m/index.do";

	/**
	 * Error types passed as the first argument of LoginListener.onError; only ERROR_PIC_CODE comes
	 * with a picture id and bytes, and the others pass null for both.
	 */
	public static final int ERROR_GENERAL = 1;
	public static final int ERROR_PIC_CODE = 2;
	public static final int ERROR_MOBILE_TOKEN = 3;
	public static final int ERROR_HW_TOKEN = 4;
	public static final int ERROR_SMS_CODE = 5;

	/**
	 * onComplete receives the finished user, onActivationRequired is called when the backend
	 * answers user_need_activate, and onError covers every failure.
	 */
	public interface LoginListener {

		public void onComplete(LoginUser loginUser);

		public void onActivationRequired(long yyuid, String udbCookie);

		public void onError(int type, String info, String picId, byte[] picData);
	}

	/**
	 * onResult receives the cookie produced by StringUtils.getUdbCookie, and onFail receives the
	 * SDK's reason text.
	 */
	public interface ShortcutLoginListener {

		public void onResult(String udbCookie);
		public void onFail(String msg);
	}

	/**
	 * Read and written only inside the synchronized init, so repeated calls do not reconfigure the
	 * SDK.
	 */
	private static boolean sInit = false;

	/**
	 * Hands the SDK the application context rather than the passed one, and sets a 15000 ms (15 s)
	 * receive timeout.
	 */
	public static synchronized void init(Context context) {
		if (!sInit) {
			OpenUdbSdk.INSTANCE.init(context.getApplicationContext());
			UdbConfig.INSTANCE.setAppId(YY_APP_ID);
			UdbConfig.INSTANCE.setRcvTimeOut(15000L);
			sInit = true;
		}
	}

	/**
	 * Created when the class loads, so it is bound to the Looper of the thread that first uses
	 * LoginClient; the SDK onFail callbacks are posted through it.
	 */
	private static Handler sHandler = new Handler();

	/**
	 * Returns true for a failed ack after l.onError has already been called, so callers go on to
	 * loginBackend only on false. resCode 0 is success. A code of 1 or 10 is a picture challenge
	 * that carries the ack's picId and picData. A code of 2 with token requests is classified by
	 * the first request's tokenType: 2 is mobile, 4 is hardware, 8 is SMS, and anything else is
	 * general. Every other code, including 2 with an empty request list, gives ERROR_GENERAL. For
	 * example, resCode 2 with tokenType 8 gives ERROR_SMS_CODE.
	 */
	private static boolean handleLoginError(LoginAck2 ack,
			final LoginListener l) {
		boolean error;
		if (ack.resCode == 0) {
			error = false;
		} else if (ack.resCode == 1 || ack.resCode == 10) {
			final String msg = ack.getResCodeInfo();
			error = true;

			final String picId = ack.picId;
			final byte[] picData = ack.picData;
			l.onError(ERROR_PIC_CODE, msg, picId, picData);

		} else if (ack.resCode == 2 && ack.dynamicTokenReqs.size() > 0) {
			error = true;
			if (ack.dynamicTokenReqs.get(0).tokenType == 2) {
				l.onError(ERROR_MOBILE_TOKEN, ack.getResCodeInfo(), null, null);
			} else if (ack.dynamicTokenReqs.get(0).tokenType == 4) {
				l.onError(ERROR_HW_TOKEN, ack.getResCodeInfo(), null, null);
			} else  if (ack.dynamicTokenReqs.get(0).tokenType == 8){
				l.onError(ERROR_SMS_CODE, ack.getResCodeInfo(), null, null);
			} else {
				l.onError(ERROR_GENERAL, ack.getResCodeInfo(), null, null);
			}
		} else {
			error = true;
			final String msg = ack.getResCodeInfo();

			l.onError(ERROR_GENERAL, msg, null, null);
		}
		return error;
	}

	// 用户名 - 密码登录
	public static void loginUdb(String username, String password,
			final LoginListener l) {

		// The app id and the current time in milliseconds are passed as parallel one-element
		// arrays. A clean ack passes its yyuid and login cookie to loginBackend, and an SDK
		// failure becomes a general error posted on sHandler.
		OpenUdbSdk.INSTANCE.LoginWithPassword(username, password,
				new String[] { YY_APP_ID },
				new String[] { String.valueOf(System.currentTimeMillis()) },
				null, new OnResultListener() {

					@Override
					public void onResult(IUdbResult result) {
						final LoginAck2 ack = (LoginAck2) result;
						if (!handleLoginError(ack, l)) {
							loginBackend(ack.yyuid, ack.loginData.cookie, l);
						}
					}

					@Override
					public void onFail(String failMsg) {
						sHandler.post(new Runnable() {

							@Override
							public void run() {
								l.onError(ERROR_GENERAL, "登录失败", null, null);
							}
						});
					}
				});
	}

	/**
	 * Retries after a picture challenge: picId comes from an earlier ERROR_PIC_CODE callback, and
	 * imgText is the answer to that picture.
	 */
	public static void loginUdb(String username, String password,
			String picId, String imgText, final LoginListener l) {

		OpenUdbSdk.INSTANCE.LoginWithPassword(username, password, picId,
				imgText, new String[] { YY_APP_ID },
				new String[] { String.valueOf(System.currentTimeMillis()) },
				null, new OnResultListener() {

					@Override
					public void onResult(IUdbResult result) {
						final LoginAck2 ack = (LoginAck2) result;
						if (!handleLoginError(ack, l)) {
							loginBackend(ack.yyuid, ack.loginData.cookie, l);
						}
					}

					@Override
					public void onFail(String failMsg) {
						sHandler.post(new Runnable() {

							@Override
							public void run() {
								l.onError(ERROR_GENERAL, "登录失败", null, null);
							}
						});
					}
				});
	}

	// / mobile ticket登录
	public static void loginUdbWithMobileToken(String token,
			final LoginListener listener) {

		OpenUdbSdk.INSTANCE.LoginWithMobileToken(token,
				new String[] { YY_APP_ID },
				new String[] { String.valueOf(System.currentTimeMillis()) },
				null, new OnResultListener() {

					@Override
					public void onResult(IUdbResult result) {
						final LoginAck2 ack = (LoginAck2) result;
						if (!handleLoginError(ack, listener)) {
							loginBackend(ack.yyuid, ack.loginData.cookie,
									listener);
						}
					}

					@Override
					public void onFail(String failMsg) {
						sHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onError(ERROR_GENERAL, "登录失败", null,
										null);
							}
						});
					}
				});
	}

	// / hardware Token登录
	public static void loginUdbWithHWToken(String token,
			final LoginListener listener) {

		OpenUdbSdk.INSTANCE.LoginWithHWToken(token,
				new String[] { YY_APP_ID },
				new String[] { String.valueOf(System.currentTimeMillis()) },
				null, new OnResultListener() {

					@Override
					public void onResult(IUdbResult result) {
						final LoginAck2 ack = (LoginAck2) result;
						if (!handleLoginError(ack, listener)) {
							loginBackend(ack.yyuid, ack.loginData.cookie,
									listener);
						}
					}

					@Override
					public void onFail(String failMsg) {
						sHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onError(ERROR_GENERAL, "登录失败", null,
										null);
							}
						});
					}
				});
	}

	// / 短信验证码 动态码登录
	public static void loginUdbWithSmsCode(String token,
										   final LoginListener listener) {

		// Handles results the same way as the password login, first through handleLoginError and
		// then through loginBackend.
		OpenUdbSdk.INSTANCE.LoginWithSMSCode(token,
				new String[] { YY_APP_ID },
				new String[] { String.valueOf(System.currentTimeMillis()) },
				null, new OnResultListener() {

					@Override
					public void onResult(IUdbResult result) {
						final LoginAck2 ack = (LoginAck2) result;
						if (!handleLoginError(ack, listener)) {
							loginBackend(ack.yyuid, ack.loginData.cookie,
									listener);
						}
					}

					@Override
					public void onFail(String failMsg) {
						sHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onError(ERROR_GENERAL, "登录失败", null,
										null);
							}
						});
					}
				});
	}

	// / 轻登录
	public static void shortcutLogin(long yyuid,
										   final ShortcutLoginListener listener) {

		// Checks only for resCode 0, skipping both handleLoginError and the backend check, and
		// returns just the UDB cookie; its callbacks are not posted through sHandler.
		OpenUdbSdk.INSTANCE.ShortcutLogin(yyuid,
				new String[] { YY_APP_ID },
				new String[] { String.valueOf(System.currentTimeMillis()) },
				new OnResultListener() {

					@Override
					public void onResult(IUdbResult result) {
						final LoginAck2 ack = (LoginAck2) result;
						if (ack.resCode == 0) {
							String udbCookie = StringUtils.getUdbCookie(ack.loginData.cookie);
							listener.onResult(udbCookie);
						} else {
							listener.onFail(ack.getResCodeInfo());
						}
					}

					@Override
					public void onFail(String msg) {
						listener.onFail(msg);
					}
				});
	}

	/**
	 * ExchangeTicketByte returns its result directly, so the ticket exchange runs on the calling
	 * thread, which here is the SDK result callback. Its bytes are Base64-encoded and sent with
	 * the device IMEI.
	 */
	private static void loginBackend(final long yyuid, final String cookie,
			final LoginListener listener) {
		JumpCode jc = OpenUdbSdk.INSTANCE.ExchangeTicketByte(yyuid, YY_APP_ID);
		String ticket = Base64Tools.encode(jc.getOtps());
		ApiClient2.verifyToken(yyuid, ticket, CommonUtils.getImei(),
				new Response.Listener<Rsp<Rsp.Variables>>() {

					@Override
					public void onResponse(
							final Rsp<Rsp.Variables> response) {
						// Success needs both Variables and Message, plus a messageval of
						// verify_token_succeed or user_need_activate. On failure, the server's
						// messagestr is shown when it is present, and a fixed failure text
						// otherwise.
						boolean ok = response.Variables != null
								&& response.Message != null
								&& ("verify_token_succeed"
										.equals(response.Message.messageval) || "user_need_activate"
										.equals(response.Message.messageval));
						if (!ok) {
							if (response.Message != null
									&& response.Message.messagestr != null) {
								listener.onError(ERROR_GENERAL,
										response.Message.messagestr, null, null);
							} else {
								listener.onError(ERROR_GENERAL, "登录失败", null, null);
							}
						} else {
							// The activation path keeps the raw UDB cookie for activateUser. A
							// full login instead derives the user cookie from auth and saltkey.
							if ("user_need_activate"
									.equals(response.Message.messageval)) {
								listener.onActivationRequired(yyuid, cookie);
							} else {
								String userCookie = StringUtils.getUserCookie(
										response.Variables.auth, response.Variables.saltkey);
								String udbCookie = StringUtils.getUdbCookie(cookie);
								LoginUser loginUser = new LoginUser(
										response.Variables.member_uid, response.Variables.member_username,
										userCookie, yyuid, udbCookie);
								listener.onComplete(loginUser);
							}
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError(ERROR_GENERAL, "登录失败", null, null);
					}
				});
	}

	/**
	 * Takes the yyuid and cookie given to onActivationRequired, together with a nickname and
	 * gender. It exchanges a fresh ticket the same way loginBackend does. Only a messageval of
	 * active_user_succeed counts as success, and the LoginUser is then built exactly as for a
	 * completed login.
	 */
	public static void activateUser(String nickname, int gender, long yyuid,
			String cookie, final LoginListener listener) {
		JumpCode jc = OpenUdbSdk.INSTANCE
				.ExchangeTicketByte(yyuid, YY_APP_ID);
		String ticket = Base64Tools.encode(jc.getOtps());
		ApiClient2.activateUser(nickname, gender, yyuid, ticket,
				CommonUtils.getImei(), new Response.Listener<Rsp<Rsp.Variables>>() {

					@Override
					public void onResponse(
							final Rsp<Rsp.Variables> response) {
						boolean ok = response.Message != null
								&& "active_user_succeed"
										.equals(response.Message.messageval);
						if (!ok) {
							if (response.Message != null
									&& response.Message.messagestr != null) {
								listener.onError(ERROR_GENERAL,
										response.Message.messagestr, null, null);
							} else {
								listener.onError(ERROR_GENERAL, "激活失败", null, null);
							}
						} else {

							String userCookie = StringUtils.getUserCookie(
									response.Variables.auth, response.Variables.saltkey);
							String udbCookie = StringUtils.getUdbCookie(cookie);
							LoginUser loginUser = new LoginUser(
									response.Variables.member_uid, response.Variables.member_username,
									userCookie, yyuid, udbCookie);
							listener.onComplete(loginUser);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError(ERROR_GENERAL, "激活失败", null, null);
					}
				});
	}

	// 刷新验证码
	public static void refreshIdentifyCode(final LoginListener l) {
		// Runs the SDK request on a new thread; the result reaches l directly, without going
		// through sHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				OpenUdbSdk.INSTANCE.refreshIdentifyCode(new OnResultListener() {

					@Override
					public void onResult(IUdbResult result) {
						GetPicCodeAck getPicCodeAck = (GetPicCodeAck) result;
						if (!TextUtils.isEmpty(getPicCodeAck.strInternalId)
								&& getPicCodeAck.imgByte != null
								&& getPicCodeAck.imgByte.length > 0) {
							final String picId = getPicCodeAck.strInternalId;
							final byte[] picData = getPicCodeAck.imgByte;
							// A new picture is delivered through onError with ERROR_PIC_CODE and a
							// null info. Nothing is reported if the id or image is empty, or if
							// the refresh fails.
							l.onError(ERROR_PIC_CODE, null, picId, picData);
						}
					}

					@Override
					public void onFail(String failMsg) {
					}
				});
			}
		}).start();

	}

	// 获取短信验证码
	public static void getSmsCode(String username, String password,
			final LoginListener l) {
		// Both outcomes arrive through onError with ERROR_GENERAL: the SDK's message when resCode
		// is nonzero, and a fixed success text when it is zero. Callers can therefore tell them
		// apart only by the message.
		new Thread(new Runnable() {

			@Override
			public void run() {
				OpenUdbSdk.INSTANCE.GetSMSCodeByPwd(username, password, null, new OnResultListener() {

					@Override
					public void onResult(IUdbResult result) {
						SendSmsCodeAck2 smsCode = (SendSmsCodeAck2) result;
						if (smsCode.resCode != 0) {
							l.onError(ERROR_GENERAL, smsCode.getResCodeInfo(), null, null);
						} else {
							l.onError(ERROR_GENERAL, "成功", null, null);
						}
					}

					@Override
					public void onFail(String s) {
						sHandler.post(new Runnable() {

							@Override
							public void run() {
								l.onError(ERROR_GENERAL, "获取短信验证码失败", null, null);
							}
						});
					}
				});

			}
		}).start();

	}

}
