/*
 * Ignores every emitted value, while errors still get ResponseSubscriber's toasts.
 */
package com.quadavan.privilege.apiservice;

public class NothingSubscriber<T> extends ResponseSubscriber<T> {

    @Override
    public void onNext(T o) {
    }
}
