/*
 * Adds a typed data payload to the shared response fields.
 */
package com.quadavan.privilege.apiservice;

import com.quadavan.privilege.base.BaseResponse;

public class HttpResponse<T> extends BaseResponse {
    public T data;
}
