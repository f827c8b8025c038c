/*
 * Decodes a Volley reply into a Gson-built object of a given Type and pairs it with a flag telling
 * whether the reply came over the network. The flag is set when Volley adds its network-complete
 * marker, so replies served from cache report false. Bodies are un-gzipped when the server marks
 * them so. Cache entries use the caller's soft and hard TTLs, in seconds, instead of the server's
 * cache headers.
 */
package com.quadavan.privilege.login.api;

import android.text.TextUtils;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GsonRequest<T> extends Request<Pair<T, Boolean>> {
	private final static Gson GSON = new Gson();
	private Type mType;
	private String mCacheKey;
	private long mSoftTtl;
	private long mTtl;
	private boolean mFromNetwork;
	private Listener<Pair<T, Boolean>> mListener;

	public GsonRequest(int method, String url, Type type, String cacheKey, long softTtl, long ttl, boolean shouldCache,
			Listener<Pair<T, Boolean>> listener, ErrorListener errorListener) {

		super(method, url, errorListener);
		this.mType = type;
		this.mCacheKey = cacheKey;
		this.mSoftTtl = softTtl;
		this.mTtl = ttl;
		this.mListener = listener;

		// Caching is off unless a non-empty cache key is given and the caller asks for it.
		setShouldCache(!TextUtils.isEmpty(mCacheKey) && shouldCache);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return new HashMap<String, String>() {
			{
				put("Accept-Encoding", "gzip");
			}
		};
	}

	@Override
	public String getCacheKey() {
		return mCacheKey;
	}

	/**
	 * Reads the whole gzip stream in 1 KB chunks into a buffer that starts at the compressed size
	 * and grows as needed. A corrupt stream throws IOException, which the caller turns into a
	 * ParseError.
	 */
	private byte[] ungzip(byte[] data) throws IOException {
		GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);

		byte[] buf = new byte[1024];
		try {
			for (int len = 0; (len = zis.read(buf, 0, buf.length)) != -1; os.write(buf, 0, len))
				;
		} finally {
			zis.close();
		}

		return os.toByteArray();
	}

	@Override
	public void addMarker(String tag) {
		super.addMarker(tag);

		// Volley's network dispatcher adds this marker once the HTTP exchange finishes and cache
		// dispatch does not, so mFromNetwork stays false for cache hits.
		if ("network-http-complete".equals(tag)) {
			mFromNetwork = true;
		}
	}

	@Override
	protected Response<Pair<T, Boolean>> parseNetworkResponse(NetworkResponse response) {
		byte[] data = response.data;

		// Only an exact gzip Content-Encoding triggers decompression. Cache entries keep the raw
		// bytes and headers, so a cache hit passes through the same check.
		if ("gzip".equals(response.headers.get("Content-Encoding"))) {
			try {
				data = ungzip(data);
			} catch (IOException e) {
				return Response.error(new ParseError(e));
			}
		}

		try {
			String json = new String(data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

			T body = GSON.fromJson(json, mType);
			// After a good parse, caching depends only on the cache key, so the reply is stored
			// whenever a key exists, even if the constructor turned caching off.
			setShouldCache(!TextUtils.isEmpty(mCacheKey));
			return Response.success(new Pair<T, Boolean>(body, mFromNetwork), parseIgnoreCacheHeaders(response, mSoftTtl, mTtl));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(Pair<T, Boolean> response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	/**
	 * Builds a cache entry that ignores Cache-Control. A TTL of 60 gives now + 60000 ms, while 0
	 * or less gives 0, which Volley treats as already expired. An empty body yields no entry, so
	 * nothing is cached. serverDate is 0 when the Date header is absent.
	 */
	public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response, long soft_ttl, long ttl) {
		Cache.Entry entry;
			if (response.data == null || response.data.length == 0)
				entry = null;
			else {
				long now = System.currentTimeMillis();
				long serverDate = 0l;

				Map<String, String> headers = response.headers;
				String serverDateStr = headers.get("Date");
				if (serverDateStr != null) {
					serverDate = HttpHeaderParser.parseDateAsEpoch(serverDateStr);
				}

				entry = new Cache.Entry();
				entry.data = response.data;
				entry.softTtl = soft_ttl > 0 ? now + soft_ttl * 1000 : 0;
				entry.ttl = ttl > 0 ? now + ttl * 1000 : 0;
				entry.serverDate = serverDate;
				entry.responseHeaders = headers;
			}
		return entry;
	}

}
