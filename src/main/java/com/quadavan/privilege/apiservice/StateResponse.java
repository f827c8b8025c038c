/*
 * Serializable holder for a single integer state from the server.
 */
package com.quadavan.privilege.apiservice;

import java.io.Serializable;

public class StateResponse implements Serializable{

    public int state;
}
