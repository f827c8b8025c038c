/*
 * Builds the app's Retrofit Api once per instance and hands out a proxy around it. The Retrofit
 * call adapter subscribes each call on the io scheduler. The proxy forwards every interface method
 * to that real Api, and when the result is an Observable it adds observeOn with a scheduler that
 * posts to a main-looper Handler, so subscribers run on the main thread. The api field caches the
 * proxy, so URLs.API_URL is read only on an instance's first getApi call, and later changes to it
 * are not seen by that instance.
 */
package com.quadavan.privilege.base.bean;

import android.os.Handler;
import android.os.Looper;

import com.quadavan.privilege.apiservice.Api;
import com.quadavan.privilege.common.utils.URLs;

import org.androidannotations.annotations.EBean;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Gives the Retrofit Api on URLs.API_URL. Calls run on the io scheduler and their results are
 * delivered on the main thread, since subscribers touch views.
 */
@EBean
public class ApiService {

    private Api api;

    public Api getApi() {
        if (api == null) {
            final Api target = new Retrofit.Builder()
                    .baseUrl(URLs.API_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build()
                    .create(Api.class);
            // Each runnable the scheduler receives is posted to the main looper, so observeOn
            // delivers onNext, onError and onCompleted there in posting order.
            final Handler handler = new Handler(Looper.getMainLooper());
            final Scheduler mainThread = Schedulers.from(new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            });
            // The proxy implements Api alone, and Object methods such as toString also pass
            // through invoke and are forwarded to target.
            api = (Api) Proxy.newProxyInstance(Api.class.getClassLoader(), new Class<?>[]{Api.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    Object result;
                    try {
                        result = method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause makes a call fail with the Api method's own
                        // exception instead of the reflection wrapper.
                        throw e.getCause();
                    }
                    // Results that are not an Observable, null among them, are returned unchanged.
                    return result instanceof Observable ? ((Observable<?>) result).observeOn(mainThread) : result;
                }
            });
        }
        return api;
    }
}
