/*
 * Checks ApiClient2's query string builder and Rsp's needLogin test.
 */
package com.quadavan.privilege.login.api;

import com.quadavan.privilege.AppTestBase;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.*;

public class ApiClient2Test extends AppTestBase {

    @Test
    public void urlParamsStartWithAmpersandAndEncodeValues() {
        assertEquals("", ApiClient2.buildUrlParams(null));
        HashMap<String, Object> params = new HashMap<>();
        params.put("q", "a b&c");
        // Each pair gets a leading ampersand and a form-encoded value: the space becomes + and &
        // becomes %26.
        assertEquals("&q=a+b%26c", ApiClient2.buildUrlParams(params));
        params.put("n", 3);
        String built = ApiClient2.buildUrlParams(params);
        // HashMap order is not fixed, so the two-pair string is checked by length: &q=a+b%26c has
        // 10 characters and &n=3 has 4, giving 14.
        assertTrue(built, built.length() == 14 && built.contains("&n=3"));
    }

    @Test
    public void needLoginOnlyForToLoginMessage() {
        Rsp<Rsp.Variables> rsp = new Rsp<>();
        // needLogin is false with no Message and with another messageval; only TO_LOGIN makes it
        // true.
        assertFalse(rsp.needLogin());
        rsp.Message = new Rsp.Message();
        assertFalse(rsp.needLogin());
        rsp.Message.messageval = Rsp.TO_LOGIN;
        assertTrue(rsp.needLogin());
    }
}
