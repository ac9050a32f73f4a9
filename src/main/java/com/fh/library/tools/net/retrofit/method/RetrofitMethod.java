/*
 * Each public method builds a new OkHttp client and Retrofit service around the interceptor its
 * request needs, then passes the resulting Observable to subscribe. Nothing is cached between
 * calls, so every request pays for building its client again. Gson parses every response into a
 * BaseModel, and the observer's callbacks run on the main thread. The base URL comes from
 * FhLibInit, so init must have run before any request.
 */
package com.fh.library.tools.net.retrofit.method;

import com.fh.library.config.FhLibInit;
import com.fh.library.tools.net.api.AdvApi;
import com.fh.library.tools.net.model.AdvertModel;
import com.fh.library.tools.net.model.BaseModel;
import com.fh.library.tools.net.model.FreeTimeModel;
import com.fh.library.tools.net.model.PostModel;
import com.fh.library.tools.net.model.UrlInterceptModel;
import com.fh.library.tools.net.retrofit.interceptor.AdvInterceptor;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The requests of AdvApi, each on a client with its interceptor, sent on the io scheduler and
 * observed on the main thread.
 */
public class RetrofitMethod {

    /**
     * The request's own interceptor is added before the logging one, so the log shows the request
     * after that interceptor has changed it.
     */
    private static AdvApi api(Interceptor interceptor) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(AdvInterceptor.LoggingInterceptor())
                .build();
        return new Retrofit.Builder()
                .baseUrl(FhLibInit.getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(AdvApi.class);
    }

    /**
     * subscribeOn(io) keeps the HTTP call off the main thread, and observeOn(main) lets onNext and
     * onError touch the UI. No Disposable is kept here: only the observer's onSubscribe gets one,
     * so only the observer can cancel the request.
     */
    private static <T> void subscribe(Observable<T> observable, Observer<T> observer) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void getAppConfig(Observer<BaseModel<FreeTimeModel>> observer) {
        subscribe(api(AdvInterceptor.addConfigInterceptor()).getAppSet(), observer);
    }

    /**
     * All ads: no itemCode.
     */
    public static void getAdvertList(Observer<BaseModel<List<AdvertModel>>> observer) {
        subscribe(api(AdvInterceptor.addAdvInterceptor()).getAllAdList(null), observer);
    }

    public static void getAdvertListByType(String type, Observer<BaseModel<List<AdvertModel>>> observer) {
        subscribe(api(AdvInterceptor.addAdvInterceptor()).getAllAdList(type), observer);
    }

    public static void getWebViewH5(Observer<BaseModel<List<UrlInterceptModel>>> observer) {
        subscribe(api(AdvInterceptor.addHeaderAndParamsInterceptor()).GetWebViewH5(), observer);
    }

    public static void pushRecord(String type, int position, String content, Observer<BaseModel<Object>> observer) {
        subscribe(api(AdvInterceptor.addPostInterceptor()).pushRecord(new PostModel(type, position, content)), observer);
    }
}
