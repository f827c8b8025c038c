/*
 * Common response fields; ResponseDataSubscriber treats code 0 as success.
 */
package com.quadavan.privilege.base;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    public int code;
    public int result;
    public String msg;
    public String message;
}
