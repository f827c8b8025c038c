/*
 * Unwraps HttpResponse results: code 0 passes data to onDataResponse, any other code is toasted,
 * and errors reuse ResponseSubscriber's handling.
 */
package com.quadavan.privilege.apiservice;

import com.quadavan.privilege.common.utils.ToastUtils;

import rx.Subscriber;

public abstract class ResponseDataSubscriber<T> extends Subscriber<HttpResponse<T>> {

    @Override
    public void onCompleted() {
    }

    /**
     * Errors are shown as ResponseSubscriber shows them.
     */
    @Override
    public void onError(Throwable e) {
        ResponseSubscriber.handle(e);
    }

    @Override
    public void onNext(HttpResponse<T> tHttpResponse) {
        // A code of 5, for example, toasts "错误码：5" and never reaches onDataResponse.
        if (tHttpResponse.code == 0) {
            onDataResponse(tHttpResponse.data);
        } else {
            ToastUtils.showToast("错误码：" + tHttpResponse.code);
        }
    }

    public abstract void onDataResponse(T data);
}
