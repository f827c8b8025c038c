/*
 * Declares the Retrofit endpoints as RxJava Observables: getting the current task, finishing it,
 * checking for an update and sending a chat text. The POST calls send form fields in the body, and
 * the GET calls send query parameters.
 */
package com.quadavan.privilege.apiservice;

import com.quadavan.privilege.base.BaseResponse;
import com.quadavan.privilege.common.checkversion.UpdateResponse;
import com.quadavan.privilege.renwu.model.RenWuModel;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface Api {

    @FormUrlEncoded
    @POST("task/getCurrent.do")
    Observable<HttpResponse<RenWuModel>> getCurrent(@Field("yyuid") long yyuid);

    @FormUrlEncoded
    @POST("task/finish.do")
    Observable<BaseResponse> finish(@Field("yyuid") long yyuid, @Field("qq") long qq, @Field("timestamp") long timestamp, @Field("sign") String sign);

    /**
     * Takes no arguments; its result comes wrapped in HttpResponse, ready for
     * ResponseDataSubscriber.
     */
    @GET("upgrade/checkVersion.do")
    Observable<HttpResponse<UpdateResponse>> checkVersion();

    /*聊天接口*/
    @GET("qaInfo/send.do")
   Observable<BaseResponse> send(@Query("text") String text,@Query("fromUser") String userName);

}
