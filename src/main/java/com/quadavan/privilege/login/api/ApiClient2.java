/*
 * Sends the app's login-related HTTP calls through one shared Volley queue and decodes their JSON
 * replies into Rsp objects using GsonRequest. ApiRequest wraps a caller's listener. Each network
 * reply that carries Variables can then refresh the stored form hash and trigger a logout when the
 * server no longer reports a logged-in member. MultipartRequest builds on ApiRequest for file
 * uploads and adds the stored hash to its form. verifyToken and activateUser post form fields with
 * a 30-second timeout and no retries, using plain GsonRequest, so their replies skip the form-hash
 * and logout handling. The stored form hash and the cached User-Agent are static state shared by
 * all of them.
 */
package com.quadavan.privilege.login.api;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.google.gson.reflect.TypeToken;
import com.quadavan.privilege.PrivilegeApplication;
import com.quadavan.privilege.common.utils.SharedPrefUtils;
import com.quadavan.privilege.common.utils.URLs;
import com.quadavan.privilege.login.LoginController;
import com.quadavan.privilege.login.LoginStatus;
import com.quadavan.privilege.login.api.Rsp.Variables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

/**
 * api请求处理中心 <br>
 * 
 * 每个方法成功的回调都是用现成的Json结果或结果集<br>
 */
public class ApiClient2 {

	/**
	 * Preference key under which the latest form hash from the server is kept.
	 */
	public static final String FORM_HASH = "form_hash";

	public static interface Listener<T> {
		public void onResult(T result);
	}

	/**
	 * Created once when the class loads, from the application instance. Every request and every
	 * cache call in this class goes through this queue, so clearing its cache affects all cached
	 * replies.
	 */
	private static RequestQueue sRequestQueue = Volley.newRequestQueue(PrivilegeApplication.getInstance());

	private static String sUserAgent;

	/**
	 * A null hash is ignored, so a reply without one never erases the stored value.
	 */
	static void setFormHash(String formHash) {
		if(null != formHash){
			SharedPrefUtils.put(FORM_HASH, formHash);
		}
	}

	static String getFormHash() {
		return (String) SharedPrefUtils.get(FORM_HASH);
	}

	/**
	 * Builds the header once and reuses it afterwards, in the form
	 * Privilege_Android/versionName_versionCode/OS release/device model/privilege.
	 */
	static String getUserAgent() {
		if (sUserAgent == null) {
			PackageInfo pkgInfo = PrivilegeApplication
					.getInstance()
					.getPackageInfo();
			sUserAgent = "Privilege_Android" + "/" + pkgInfo.versionName + "_"
					+ pkgInfo.versionCode + "/" + Build.VERSION.RELEASE + "/"
					+ Build.MODEL + "/privilege";
		}
		return sUserAgent;
	}
	/**
	 * 封装http请求
	 * 
	 * @param paramMap
	 * @return encode后的字符串
	 */
	public static String buildUrlParams(HashMap<String, Object> paramMap) {
		// Each pair is written as &key=value with only the value URL-encoded, so the result starts
		// with '&'. For example, {page=2} gives "&page=2". A null value becomes the text null, an
		// empty or null map gives an empty string, and the order follows HashMap iteration.
		if (paramMap == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (Entry<String, Object> entry : paramMap.entrySet()) {
				try {
					sb.append('&').append(entry.getKey()).append('=');
					String res = URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
					sb.append(res);
				} catch (UnsupportedEncodingException e1) {
					continue;
				}
			}
			return sb.toString();
		}
	}
	/**
	 * 清除全部缓存
	 */
	public static void clearCaches() {
		sRequestQueue.getCache().clear();
	}

	public static void clearUserCaches() {
		// Clears the same shared cache as clearCaches, removing every entry and not only those
		// tied to the user.
		sRequestQueue.getCache().clear();
	}

	/**
	 * Marks one cached reply stale by its cache key. With fullExpire true the hard TTL expires
	 * too, so the next request must reach the network instead of being answered from cache first.
	 */
	public static void invalidate(String key, boolean fullExpire) {
		sRequestQueue.getCache().invalidate(key, fullExpire);
	}
	
	/**
	 * Volley request whose reply is decoded into a Rsp subclass. It hides the from-network flag
	 * from the caller's listener and replaces the base headers with Host, keep-alive, gzip and the
	 * app User-Agent.
	 */
	public static class ApiRequest<T extends Rsp> extends GsonRequest<T> {

		public ApiRequest(int method, String url, Type type, String cache_key, long soft_ttl, long ttl, boolean shouldCache, final Response.Listener<T> listener, ErrorListener errorListener) {

			// The inner listener runs on delivery before the caller's one, so any new form hash is
			// already stored by the time the caller sees the reply.
			super(method, url, type, cache_key, soft_ttl, ttl, shouldCache, new Response.Listener<Pair<T, Boolean>>() {

				@Override
				public void onResponse(Pair<T,Boolean> response) {
					T retVal = response.first;
					boolean fromNetwork = response.second;

					// Only replies fetched over the network update state, since a cached reply
					// holds the hash and member id from when it was stored.
					if (fromNetwork && retVal.Variables != null) {
						if (retVal.Variables.formhash != null
								&& !retVal.Variables.formhash.equals(getFormHash())) {
							setFormHash(retVal.Variables.formhash);
						}

						// 判断在客户端登出的情况下，cookie是否失效
						if (retVal.Variables.member_uid != LoginStatus.getLoginUser().getUserId()
								&& retVal.Variables.member_uid == 0) {
							// For example, a locally stored user id of 42 with member_uid 0 logs
							// out. When both are 0 nothing happens, and a non-zero member_uid
							// never triggers it.
							LoginController.getInstance().logout();
						}
					}
					if (listener != null) {
						listener.onResponse(retVal);
					}
				}
			}, errorListener);
		}
		
		/**
		 * Accept-Encoding gzip is kept here as well, so GsonRequest's decompression still applies
		 * to these replies.
		 */
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Host", URLs.HOST);
			headers.put("Connection", "keep-alive");
			headers.put("Accept-Encoding", "gzip");
			headers.put("User-Agent", getUserAgent());
			return headers;
		}
	}
	
	/**
	 * POST request carrying files and text fields as multipart/form-data. It is never cached,
	 * because it passes a null cache key and shouldCache false.
	 */
	public static class MultipartRequest<T extends Rsp> extends ApiRequest<T> {

		/**
		 * Parts are collected here during construction, and getBody builds a fresh entity from
		 * them on each call.
		 */
		private MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		/**
		 * Set only by getBody, so getBodyContentType depends on getBody having run first. The
		 * content type it returns carries the multipart boundary of that same built entity.
		 */
		private HttpEntity httpEntity;

		private final Map<String, File> files;
		private final Map<String, Object> params;

        public MultipartRequest(String url, Type type,
                                HashMap<String, Object> params,
                                HashMap<String, File> files,
                                Response.Listener<T> listener,
                                ErrorListener errorListener) {
            super(Method.POST, url, type, null, 0,0,false, listener, errorListener);

            this.files = files;
            // A null params map is replaced so the form hash can still be added. A map supplied by
            // the caller is changed in place.
            if (params == null) {
                params = new HashMap<>();
            }
            
            // A formhash supplied by the caller wins. Otherwise the stored one is sent, and none
            // is added while nothing is stored.
            if (params.get("formhash") == null && getFormHash() != null) {
            	params.put("formhash", getFormHash());
            }
            
            this.params = params;
            // Must run after files and params are assigned, because it reads both fields.
            buildMultipartEntity();
        }

		@Override
		public String getBodyContentType() {
			return httpEntity.getContentType().getValue();
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// On IOException, such as a missing file, the request fails.
				httpEntity = entity.build();
				httpEntity.writeTo(bos);
			} catch (IOException e) {
				VolleyLog.e("IOException writing to ByteArrayOutputStream");
				throw new AuthFailureError("multipart body could not be written", e);
			}
			return bos.toByteArray();
		}

		/**
		 * Adds each file as a binary part named by its map key, then each param as a UTF-8
		 * text/plain part built with String.valueOf, so a null value becomes the text null.
		 */
		private void buildMultipartEntity() {
			if (files != null) {
				for (Entry<String, File> entrys : files.entrySet()) {
					FileBody fileBody = new FileBody(entrys.getValue());
					entity.addPart(entrys.getKey(), fileBody);
				}
			}

			ContentType contentType = ContentType.create("text/plain", "UTF-8");
			for (Entry<String, Object> entry : params.entrySet()) {
				entity.addTextBody(entry.getKey(), String.valueOf(entry.getValue()), contentType);
			}
		}
	}

    /**
     * 检验token的有效性
     */
    public static void verifyToken(long yyuid, String token, String deviceId,
                                   final Response.Listener<Rsp<Variables>> listener,
                                   ErrorListener errorListener) {
        // Sends yyuid, appToken and deviceId as form fields through getParams. The reply reaches
        // the listener without the network flag and without the form-hash or logout handling that
        // ApiRequest adds.
        final HashMap<String,String> params = new HashMap<>();
        params.put("yyuid", String.valueOf(yyuid));
        params.put("appToken", token);
        params.put("deviceId", deviceId);

        // A null cache key turns caching off, so every call goes to the network.
        Request<Pair<Rsp<Variables>,Boolean>> request = new GsonRequest<Rsp<Variables>>(Request.Method.POST, URLs.VERIFY_TOKEN, new TypeToken<Rsp<Variables>>(){}.getType(),null, 0,0,false,
                new Response.Listener<Pair<Rsp<Variables>, Boolean>>() {
                    @Override
                    public void onResponse(Pair<Rsp<Variables>, Boolean> response) {
                        if(listener!=null)
                            listener.onResponse(response.first);
                    }
                }, errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Host", URLs.HOST);
                headers.put("Connection", "keep-alive");
                headers.put("Accept-Encoding", "gzip");
                headers.put("User-Agent", getUserAgent());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        // A 30-second timeout with zero retries means a slow or failed call reaches errorListener
        // once and is never sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        sRequestQueue.add(request);
    }

    /**
     * 激活账号
     */
    public static void activateUser(String username, int gender, long yyuid, String token, String deviceId,
                                   final Response.Listener<Rsp<Variables>> listener,
                                   ErrorListener errorListener) {
        // Same flow as verifyToken but against URLs.ACTIVE_USER, adding the new user name and the
        // gender as a decimal string.
        final HashMap<String,String> params = new HashMap<>();
        params.put("usernamenew", username);
        params.put("gendernew", String.valueOf(gender));
        params.put("yyuid", String.valueOf(yyuid));
        params.put("appToken", token);
        params.put("deviceId", deviceId);

        Request<Pair<Rsp<Variables>,Boolean>> request = new GsonRequest<Rsp<Variables>>(Request.Method.POST, URLs.ACTIVE_USER, new TypeToken<Rsp<Variables>>(){}.getType(),null, 0,0,false,
                new Response.Listener<Pair<Rsp<Variables>, Boolean>>() {
                    @Override
                    public void onResponse(Pair<Rsp<Variables>, Boolean> response) {
                        if(listener!=null)
                            listener.onResponse(response.first);
                    }
                }, errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Host", URLs.HOST);
                headers.put("Connection", "keep-alive");
                headers.put("Accept-Encoding", "gzip");
                headers.put("User-Agent", getUserAgent());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        sRequestQueue.add(request);
    }
 }
