/*
 * Feeds hand-built Volley responses to GsonRequest.parseNetworkResponse. It checks gzip inflation,
 * the cache entry built from the request's times and the Date header, the UTF-8 default, and
 * parseIgnoreCacheHeaders on an empty body.
 */
package com.quadavan.privilege.login.api;

import android.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.quadavan.privilege.AppTestBase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.*;

public class GsonRequestTest extends AppTestBase {

    @Test
    public void gzipBodyIsInflatedAndCacheEntryTakesTtlsInSeconds() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("{\"Version\":\"4\"}".getBytes("UTF-8"));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Encoding", "gzip");
        headers.put("Date", "Thu, 01 Jan 1970 00:00:10 GMT");
        // The test expects softTtl to be about now plus 60000 ms, matching the 60 given here in
        // seconds, and ttl to be 0.
        GsonRequest<Rsp> request = new GsonRequest<>(0, "http://127.0.0.1/", Rsp.class, "key", 60, 0, false, null, null);
        Response<Pair<Rsp, Boolean>> response = request.parseNetworkResponse(new NetworkResponse(200, zipped.toByteArray(), headers, false));
        assertEquals("4", response.result.first.Version);
        // The cache entry keeps the compressed bytes as received, not the inflated JSON.
        assertArrayEquals(zipped.toByteArray(), response.cacheEntry.data);
        assertEquals(60000, response.cacheEntry.softTtl - System.currentTimeMillis(), 1000);
        assertEquals(0, response.cacheEntry.ttl);
        // serverDate comes from the Date header, 10 seconds after the epoch, so 10000 ms.
        assertEquals(10000, response.cacheEntry.serverDate);

        // The same gzip header on a body that is not gzip data makes parsing fail with a
        // ParseError.
        assertTrue(request.parseNetworkResponse(new NetworkResponse(200, "{}".getBytes(), headers, false)).error instanceof ParseError);
        assertNull(GsonRequest.parseIgnoreCacheHeaders(new NetworkResponse(200, new byte[0], headers, false), 60, 60));

        // JSON with no charset named is UTF-8.
        byte[] plain = "{\"Version\":\"版本\"}".getBytes("UTF-8");
        assertEquals("版本", request.parseNetworkResponse(new NetworkResponse(200, plain, new HashMap<>(), false)).result.first.Version);
    }
}
