/*
 * Retrofit service interface for the app's backend: ad lists, app settings, VIP payment error
 * reports, WebView URL intercept rules, view records, update checks and the privacy agreement.
 * Every call returns an RxJava Observable of a BaseModel envelope around its typed payload, so the
 * request runs once a caller subscribes.
 */
package com.fh.library.tools.net.api;

import com.fh.library.tools.net.model.AdvertModel;
import com.fh.library.tools.net.model.AppUpdateModel;
import com.fh.library.tools.net.model.BaseModel;
import com.fh.library.tools.net.model.FreeTimeModel;
import com.fh.library.tools.net.model.PolicyModel;
import com.fh.library.tools.net.model.PostModel;
import com.fh.library.tools.net.model.UrlInterceptModel;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface AdvApi {
    // 获取新的广告
    @GET("/Api/Appcomm/GetAllAdList_v3")
    Observable<BaseModel<List<AdvertModel>>> getAllAdList(@Query("itemCode") String itemCode);

    /**
     * Older v2 route with the same itemCode query and response type as getAllAdList.
     */
    @GET("/Api/Appcomm/GetAllAdList_v2")
    Observable<BaseModel<List<AdvertModel>>> getAllAdListV2(@Query("itemCode") String itemCode);

    // 自由时间设置
    @GET("/Api/Appcomm/GetAppSet_v3")
    Observable<BaseModel<FreeTimeModel>> getAppSet();

    /**
     * v2 counterpart of getAppSet with the same response type.
     */
    @GET("/Api/Appcomm/GetAppSet_v2")
    Observable<BaseModel<FreeTimeModel>> getAppSetV2();

    /**
     * Each map entry is sent as one query parameter.
     */
    @GET("/Api/Appcomm/VIPPayErr")
    Observable<BaseModel<Object>> vipPayErr(@QueryMap Map<String, Object> param);

    /**
     * Without a leading slash this path resolves relative to the base URL's path, while the other
     * routes resolve from the host root.
     */
    @GET("Browser/AppApi/GetWebViewH5")
    Observable<BaseModel<List<UrlInterceptModel>>> GetWebViewH5();

    @POST("/Api/Appcomm/InfoView_v2")
    Observable<BaseModel<Object>> pushRecord(@Body PostModel postModel);

    // 跟新检查
    @GET("/Browser/AppData/GetAppUpdate")
    Observable<BaseModel<AppUpdateModel>> getAppUpdate(@QueryMap Map<String, String> param);

    // 获取隐私协议
    @POST("/Api/AppApi/Agreement")
    Observable<BaseModel<PolicyModel>> getPolicyUpdate();
}
