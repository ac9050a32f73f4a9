/*
 * Wraps RetrofitMethod requests in observers whose onNext methods check the BaseModel wrapper,
 * cache selected results in FhLibConfig and then call the Callback. Transport failures are
 * classified by NetErrorUtil into a NetErrorType and reported to the server through pushRecord
 * under the failing API's name. They are then passed to the three-argument Callback.onError, which
 * falls back to onError(String) unless overridden. A rejected or empty body takes the same route
 * as BUSINESS_ERROR. Failures of pushRecord itself are matched by name and not reported again, so
 * an unreachable server does not trigger endless reporting.
 */
package com.fh.library.tools.net;

import android.text.TextUtils;
import android.util.Log;

import com.fh.library.config.FhLibConfig;
import com.fh.library.tools.callback.Callback;
import com.fh.library.tools.log.Lg;
import com.fh.library.tools.net.model.AdvertModel;
import com.fh.library.tools.net.model.BaseModel;
import com.fh.library.tools.net.model.FreeTimeModel;
import com.fh.library.tools.net.model.NetErrorType;
import com.fh.library.tools.net.model.UrlInterceptModel;
import com.fh.library.tools.net.retrofit.method.RetrofitMethod;
import com.fh.library.tools.net.retrofit.observer.PushObserver;
import com.fh.library.tools.net.retrofit.observer.RootObserver;
import com.fh.library.tools.net.util.NetErrorUtil;

import java.util.List;

public class FhNetLoader {
    private static final String TAG = "FhNetLoader";
    // 缺省上报结构：错误信息 + 上一个 API 名称
    private static final String InfoViewV2 = "InfoView_v2"; // ✅缺省上报结构接口
    /**
     * API names sent as the record type in error reports; getAdvertListByType reuses the all-ads
     * name.
     */
    private static final String TagGetAllAdListV3 = "GetAllAdList_v3"; // ✅获取所有广告 ID
    private static final String TagGetAppSetV3 = "GetAppSet_v3"; // ✅免费时间、签到间隔、评分配置、协议链接等信息
    private static final String TagGetWebViewH5 = "GetWebViewH5"; // ✅URL 拦截列表

    // ================= 错误处理 =================
    private static void dispatchError(Callback callback, String api, Throwable error) {
        // Turns a transport or parsing failure into a NetErrorType plus a message, reports it,
        // then calls the structured onError; with a null callback the report is still sent.
        NetErrorType type = NetErrorUtil.parse(error);
        String msg = NetErrorUtil.getMessage(error);
        Lg.e("FhAdvertLib", "[net] error, type=" + type + ", msg=" + msg);
        reportApiError(api, type, msg);
        if (callback != null) {
            callback.onError(type.getCode(), msg, type);
        }
    }

    private static void dispatchBusinessError(Callback callback, String api, String msg) {
        // Used when the request completed but the body was rejected; the type is fixed to
        // BUSINESS_ERROR and msg is the response text built by the caller.
        NetErrorType type = NetErrorType.BUSINESS_ERROR;
        reportApiError(api, type, msg);
        if (callback != null) {
            callback.onError(type.getCode(), msg, type);
        }
    }

    private static void reportApiError(String api, NetErrorType type, String msg) {
        Lg.e("FhAdvertLib", "[net] reportApiError, api=" + api + ", code=" + type.getCode() + ", msg=" + msg);
        // ✅防死循环：缺省上报接口自身失败时，不再调用上报接口
        if (InfoViewV2.equalsIgnoreCase(api)) {
            return;
        }
        // Position -1 and a null callback: the report's own outcome is never forwarded to the
        // original caller.
        pushRecord(api, -1, formatErrorPayload(type, msg), null);
    }

    private static String formatErrorPayload(NetErrorType type, String msg) {
        // 有错误文案时上报错误码 + 文案，否则上报错误码 + 固定描述
        if (msg == null || msg.isEmpty()) {
            return pushData(type);
        }
        return String.format("%d : %s", type.getCode(), msg);
    }

    private static String pushData(NetErrorType type) {
        return String.format("%d : %s", type.getCode(), type.getMsg());
    }

    // =================业务结果处理=================
    private static <T> void dispatchModelResult(Callback callback, String api, BaseModel<T> resp) {
        if (!BaseModel.isOk(resp)) {
            // The error text is the response's toString(), or the literal "null" when resp itself
            // is null.
            dispatchBusinessError(callback, api, resp == null ? "null" : resp.toString());
            return;
        }
        T data = resp.getData();
        // An ok response without data is also treated as a business error, so onSuccess never
        // receives null from this path.
        if (data == null) {
            dispatchBusinessError(callback, api, resp.toString());
            return;
        }
        if (callback != null) {
            // Hands over the unwrapped data, not the BaseModel.
            callback.onSuccess(data);
        }
    }

    private static <T> void dispatchAdvertListResult(Callback callback, String api, BaseModel<List<T>> resp) {
        if (!BaseModel.isOk(resp)) {
            dispatchBusinessError(callback, api, resp == null ? "null" : resp.toString());
            return;
        }
        // F_NO is saved into FhLibConfig before onSuccess runs, and only when non-empty, so an
        // empty value keeps the earlier one.
        String fno = resp.getF_NO();
        if (!TextUtils.isEmpty(fno)) {
            FhLibConfig.setTimeStampNo(fno);
        }
        List<T> data = resp.getData();
        // Unlike dispatchModelResult, null data still reaches onSuccess, so list callers must
        // handle null.
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    //// ✅获取评分配置等信息
    public static void getAppConfig(Callback callback) {
        RetrofitMethod.getAppConfig(new RootObserver<BaseModel<FreeTimeModel>>() {
            @Override
            public void onNext(BaseModel<FreeTimeModel> responseBodyBaseModel) {
                Lg.e("FhAdvertLib", "[net] getFreeTime, data:" + responseBodyBaseModel.toString());
                // The config is cached in FhLibConfig here, before dispatchModelResult repeats the
                // ok and data checks and notifies the callback.
                if (BaseModel.isOk(responseBodyBaseModel)) {
                    FreeTimeModel freeTimeModel = responseBodyBaseModel.getData();
                    Lg.e("FhAdvertLib", "[net] getFreeTime, freeTimeModel:" + freeTimeModel);
                    if (freeTimeModel != null) {
                        FhLibConfig.setAppConfig(freeTimeModel);
                    }
                }
                dispatchModelResult(callback, TagGetAppSetV3, responseBodyBaseModel);
            }

            @Override
            public void onError(Throwable e) {
                // The error is dispatched before the superclass handler runs.
                dispatchError(callback, TagGetAppSetV3, e);
                super.onError(e);
            }
        });
    }

    /// ✅获取所有广告 ID
    public static void getAdvertList(Callback callback) {
        RetrofitMethod.getAdvertList(new RootObserver<BaseModel<List<AdvertModel>>>() {
            @Override
            public void onNext(BaseModel<List<AdvertModel>> responseBodyBaseModel) {
                Lg.e("FhAdvertLib", "[net] getAllAdvModels, data:" + responseBodyBaseModel);
                dispatchAdvertListResult(callback, TagGetAllAdListV3, responseBodyBaseModel);
            }

            @Override
            public void onError(Throwable e) {
                dispatchError(callback, TagGetAllAdListV3, e);
                super.onError(e);
            }
        });
    }

    /// ✅获取对应类型的广告信息
    public static void getAdvertListByType(String type, Callback callback) {
        RetrofitMethod.getAdvertListByType(type, new RootObserver<BaseModel<List<AdvertModel>>>() {
            @Override
            public void onNext(BaseModel<List<AdvertModel>> responseBodyBaseModel) {
                Lg.e("FhAdvertLib", "[net] getAdvModelsByType, data:" + responseBodyBaseModel);
                // Reported under the all-ads name, so failures of both advert calls look alike in
                // reports.
                dispatchAdvertListResult(callback, TagGetAllAdListV3, responseBodyBaseModel);
            }

            @Override
            public void onError(Throwable e) {
                dispatchError(callback, TagGetAllAdListV3, e);
                super.onError(e);
            }
        });
    }

    //// ✅获取拦截规则
    public static void getWebViewH5(Callback callback) {
        RetrofitMethod.getWebViewH5(new RootObserver<BaseModel<List<UrlInterceptModel>>>() {
            @Override
            public void onNext(BaseModel<List<UrlInterceptModel>> rulesBaseModel) {
                Lg.e("FhAdvertLib", "[net] getWebViewH5, data:" + rulesBaseModel.toString());
                if (callback != null) {
                    // This callback gets the whole BaseModel, before the success check and
                    // whatever its result, and it never goes through the business-error path.
                    callback.onSuccess(rulesBaseModel);
                }
                // Caching depends on isSuccess() rather than BaseModel.isOk, and null data is
                // skipped.
                if (rulesBaseModel != null && rulesBaseModel.isSuccess()) {
                    List<UrlInterceptModel> data = rulesBaseModel.getData();
                    if (data != null) {
                        FhLibConfig.setUrlInterceptModels(data);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                dispatchError(callback, TagGetWebViewH5, e);
            }
        });
    }

    public static void pushRecord(String type, int position, String content, Callback callBack) {
        // ✅缺省上报结构接口
        RetrofitMethod.pushRecord(type, position, content, new PushObserver<BaseModel<Object>>() {
            @Override
            public void onNext(BaseModel<Object> responseBody) {
                Lg.d("pushRecord", "data:" + responseBody.toString());
                if(callBack != null) {
                    // A successful call hands over the whole response, not its data.
                    callBack.onSuccess(responseBody);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("pushRecord", "error:" + e.getMessage());
                dispatchError(callBack, InfoViewV2, e);
            }
        });
    }

    public static void pushRecord(String type, int position, Callback callBack) {
        // ✅缺省上报结构接口
        RetrofitMethod.pushRecord(type, position, "", new PushObserver<BaseModel<Object>>() {
            @Override
            public void onNext(BaseModel<Object> responseBody) {
                Lg.d("pushRecord", "data:" + responseBody.toString());
                if(callBack != null) {
                    callBack.onSuccess(responseBody);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("pushRecord", "error:" + e.getMessage());
                dispatchError(callBack, InfoViewV2, e);
            }
        });
    }
}
