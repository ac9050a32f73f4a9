/*
 * Builds OkHttp interceptors that add app identity to outgoing requests: package, channel, version
 * code, and a sig made by joining device fields with commas and passing that string to
 * EncryptUtil.encrypt. The config, advert and vip monitor factories add these values as query
 * parameters and rebuild the request as a plain GET. addPostInterceptor merges the same values
 * into a JSON body. addHeaderAndParamsInterceptor adds headers, then hands GET and POST requests
 * to initGetRequest and initPostRequest, which rewrite only requests whose URL contains one of the
 * path constants. Each interceptor reads FhLibInit when a request passes through, so package,
 * channel and version data must already be set by then.
 */
package com.fh.library.tools.net.retrofit.interceptor;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fh.library.config.FhLibConfig;
import com.fh.library.config.FhLibInit;
import com.fh.library.tools.log.Lg;
import com.fh.library.tools.net.model.FreeTimeReq;
import com.fh.library.tools.net.retrofit.encrypt.EncryptUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static factories and helpers with no mutable state; each factory returns a new
 * lambda, and each Interceptor lambda reads its values per request, not when it is created.
 */
public class AdvInterceptor {

    private static final String TAG = "AdvInterceptor";
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Matched with String.contains on the full URL in initGetRequest, so any GET whose URL
     * includes this path gets the extra appName, channel, versionCode and brand parameters.
     */
    public final static String url_updateAdvert = "/LR_WaterMark/AppData/GetAllAdList";
    /**
     * Checked in initPostRequest after url_freeTime; a matching POST has its whole original body
     * wrapped as one string under strEntity.
     */
    public final static String url_clickRate = "/LR_WaterMark/AppData/InfoView";
    public final static String url_intercept = "/Browser/AppApi/GetWebViewH5";
    //免广告时长接口
    public final static String url_freeTime = "/Browser/AdApi/GetAppSet";

    public static HttpLoggingInterceptor LoggingInterceptor() {
        // The lambda sends each line OkHttp logs straight to Logcat under a fixed tag, bypassing
        // Lg.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(s -> Log.d("FhAdvertLib", "[net] interceptor() :" + s));
        // FhLibConfig.debug is read once, here, so changing it later does not affect an
        // interceptor already built; BODY logs headers and full bodies, while BASIC logs only the
        // request and response lines.
        httpLoggingInterceptor.setLevel(FhLibConfig.debug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
        return httpLoggingInterceptor;
    }

    /**
     * 用于：appConfig接口
     * 给请求增加公共参数拦截器
     */
    public static Interceptor addConfigInterceptor() {
        // Returns a newly built request instead of a copy of the original, so only the rebuilt URL
        // and the GET method reach the next interceptor; headers and any body of the incoming
        // request are not carried over.
        return chain -> {
            Request origin = chain.request();
            HttpUrl parent = origin.url();
            HttpUrl.Builder builder = parent.newBuilder();

            // Seconds, not milliseconds: 12345 ms becomes 12. The value travels only inside the
            // signed string, never as its own parameter.
            long timeStamp = System.currentTimeMillis() / 1000;
            // Commas become hyphens because the signed string uses commas as separators; a brand
            // "a,b" becomes "a-b", so the string keeps exactly six fields.
            String brand = Build.BRAND.replace(",", "-");
            String appChannel = FhLibInit.getChannel();
            String umKey = FhLibInit.getUmKey();

            Lg.d("FhAdvertLib", "[net] --- addConfigInterceptor brand = " + brand);
            Lg.d("FhAdvertLib", "[net] --- addConfigInterceptor appChannel = " + appChannel);
            Lg.d("FhAdvertLib", "[net] --- addConfigInterceptor umKey = " + umKey);

            // Unlike the other builders, the fifth field here is the literal text null, not umKey,
            // so for package p, brand B, model M, release 13 and time 12 the signed input is
            // "p,B,M,13,null,12".
            StringBuffer appendEncrypt = new StringBuffer();
            //顺序不能乱:apkPackageName,brand,deviceName,androidVersion,oaID,timeStamp
            appendEncrypt
                    .append(FhLibInit.getPkg()).append(",")
                    .append(brand).append(",")
                    .append(Build.MODEL.replace(",", "-"))
                    .append(",")
                    .append(Build.VERSION.RELEASE)
                    .append(",null,")
                    .append(timeStamp);

            Lg.d("FhAdvertLib", "[net] --- addConfigInterceptor [请求地址]: " + parent.toString());
            Lg.d("FhAdvertLib", "[net] --- addConfigInterceptor [未加密sig参数]: " + appendEncrypt.toString());

            //加密签名sig
            String sig = EncryptUtil.encrypt(appendEncrypt.toString());

            Lg.d("FhAdvertLib", "[net] --- addConfigInterceptor [加密sig参数] = " + sig);

            // addQueryParameter appends, so a request that already carries one of these names ends
            // up with it twice. Only this factory also sends uuid from FhLibConfig.
            builder.addQueryParameter("F_Package", FhLibInit.getPkg())
                    .addQueryParameter("F_Channel", appChannel)
                    .addQueryParameter("F_VersionCode", "" + FhLibInit.getVersionCode())
                    .addQueryParameter("sig", sig)
                    .addQueryParameter("uuid", FhLibConfig.getUUID());

            parent = builder.build();
            Request request = new Request.Builder().url(parent)
                    .get()
                    .build();
            Lg.d("FhAdvertLib", "[net] --- addConfigInterceptor [完整请求URL]：" + parent);
            Lg.d("FhAdvertLib", "[net] --- addConfigInterceptor [完整请求参数]：" + parent.query());
            return chain.proceed(request);
        };
    }

    /**
     * 用于：更新广告
     * 给请求增加公共参数拦截器
     */
    public static Interceptor addAdvInterceptor() {
        // Follows the same flow as addConfigInterceptor, including building a fresh GET without
        // the original headers and body, but it puts umKey in the fifth signed field and sends no
        // uuid.
        return chain -> {
            Request origin = chain.request();
            HttpUrl parent = origin.url();
            HttpUrl.Builder builder = parent.newBuilder();

            long timeStamp = System.currentTimeMillis() / 1000;
            String brand = Build.BRAND.replace(",", "-");
            String appChannel = FhLibInit.getChannel();
            String umKey = FhLibInit.getUmKey();

            Lg.d("FhAdvertLib", "[net] --- addAdvInterceptor() brand = " + brand);
            Lg.d("FhAdvertLib", "[net] --- addAdvInterceptor() appChannel = " + appChannel);
            Lg.d("FhAdvertLib", "[net] --- addAdvInterceptor() umKey = " + umKey);

            StringBuffer appendEncrypt = new StringBuffer();
            //顺序不能乱:apkPackageName,brand,deviceName,androidVersion,oaID,timeStamp
            appendEncrypt
                    .append(FhLibInit.getPkg()).append(",")
                    .append(Build.BRAND.replace(",", "-")).append(",")
                    .append(Build.MODEL.replace(",", "-"))
                    .append(",")
                    .append(Build.VERSION.RELEASE)
                    .append(",")
                    .append(umKey)
                    .append(",")
                    .append(timeStamp);

            Lg.d("FhAdvertLib", "[net] --- addAdvInterceptor [请求地址]: " + parent.toString());
            Lg.d("FhAdvertLib", "[net] --- addAdvInterceptor [未加密sig参数]: " + appendEncrypt.toString());

            //加密签名sig
            String sig = EncryptUtil.encrypt(appendEncrypt.toString());

            Lg.d("FhAdvertLib", "[net] --- addAdvInterceptor [加密sig参数] = " + sig);

            // These four parameters go on the URL after the original query; editing them does not
            // change sig, which depends only on the string built above.
            builder.addQueryParameter("F_Package", FhLibInit.getPkg())
                    .addQueryParameter("F_Channel", appChannel)
                    .addQueryParameter("F_VersionCode", "" + FhLibInit.getVersionCode())
                    .addQueryParameter("sig", sig);

            parent = builder.build();
            Request request = new Request.Builder().url(parent)
                    .get()
                    .build();
            Lg.d("FhAdvertLib", "[net] --- addAdvInterceptor [完整请求URL]：" + parent);
            Lg.d("FhAdvertLib", "[net] --- addAdvInterceptor [完整请求参数]：" + parent.query());
            return chain.proceed(request);
        };
    }

    public static Interceptor policyInterceptor() {
        // Unlike the other GET factories, this one keeps the original method, headers and body and
        // only appends a package query parameter, with no signing.
        return chain -> {
            Request origin = chain.request();
            HttpUrl parent = origin.url();
            Log.d("FhAdvertLib", "[net] --- policyInterceptor()  ,url = " + parent.toString());
            HttpUrl parentNew = parent.newBuilder().addQueryParameter("package", FhLibInit.getPkg()).build();
            return chain.proceed(origin.newBuilder().url(parentNew).build());
        };
    }

    /**
     * 用于：vip页点击监测接口
     * 给请求增加公共参数拦截器
     */
    public static Interceptor vipMonitorInterceptor() {
        // Has the same steps as addAdvInterceptor apart from its log labels: umKey fills the fifth
        // signed field, and the result is a fresh GET with four added query parameters.
        return chain -> {
            Request origin = chain.request();
            HttpUrl parent = origin.url();
            HttpUrl.Builder builder = parent.newBuilder();

            long timeStamp = System.currentTimeMillis() / 1000;
            String brand = Build.BRAND.replace(",", "-");
            String appChannel = FhLibInit.getChannel();
            String umKey = FhLibInit.getUmKey();

            Lg.d("FhAdvertLib", "[net] --- vipMonitorInterceptor brand = " + brand);
            Lg.d("FhAdvertLib", "[net] --- vipMonitorInterceptor appChannel = " + appChannel);
            Lg.d("FhAdvertLib", "[net] --- vipMonitorInterceptor umKey = " + umKey);

            StringBuffer appendEncrypt = new StringBuffer();
            //顺序不能乱:apkPackageName,brand,deviceName,androidVersion,oaID,timeStamp
            appendEncrypt
                    .append(FhLibInit.getPkg()).append(",")
                    .append(brand).append(",")
                    .append(Build.MODEL.replace(",", "-"))
                    .append(",")
                    .append(Build.VERSION.RELEASE)
                    .append(",")
                    .append(umKey)
                    .append(",")
                    .append(timeStamp);

            Lg.d("FhAdvertLib", "[net] --- vipMonitorInterceptor [请求地址]: " + parent.toString());
            Lg.d("FhAdvertLib", "[net] --- vipMonitorInterceptor [未加密sig参数]: " + appendEncrypt.toString());

            //加密签名sig
            String sig = EncryptUtil.encrypt(appendEncrypt.toString());

            Lg.d("FhAdvertLib", "[net] --- vipMonitorInterceptor [加密sig参数] = " + sig);

            builder.addQueryParameter("F_Package", FhLibInit.getPkg())
                    .addQueryParameter("F_Channel", appChannel)
                    .addQueryParameter("F_VersionCode", "" + FhLibInit.getVersionCode())
                    .addQueryParameter("sig", sig);

            parent = builder.build();
            Request request = new Request.Builder().url(parent)
                    .get()
                    .build();
            Lg.d("FhAdvertLib", "[net] --- vipMonitorInterceptor [完整请求URL]：" + parent);
            Lg.d("FhAdvertLib", "[net] --- vipMonitorInterceptor [完整请求参数]：" + parent.query());
            return chain.proceed(request);
        };
    }

    /**
     * 给post请求增加公共参数拦截器
     */
    public static Interceptor addPostInterceptor() {
        // Expects a request body: the body is written to a buffer and read back as UTF-8 text
        // before anything else. mediaType is assigned only once newJson exists.
        return chain -> {
            Request original = chain.request();
            HttpUrl parent = original.url();
            RequestBody requestBody = original.body();
            MediaType mediaType = null;

            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            // readUtf8 drains the buffer; an empty body yields "", which TextUtils.isEmpty catches
            // below so that a new empty object is used instead.
            String stringBody = buffer.readUtf8();

            Lg.d("FhAdvertLib", "[net] --- addPostInterceptor [请求地址]: " + parent.toString());
            Lg.d("FhAdvertLib", "[net] --- addPostInterceptor [接口传入请求参数]: " + stringBody);

            //新参数集：
            JSONObject newJson = null;
            try {
                //将接口传入的参数拿出来，再添加公共参数：增加参数、并加密-sig
                // 根据body 为空判空，重新创建参数集
                if (TextUtils.isEmpty(stringBody)) {
                    newJson = new JSONObject();
                } else {
                    // Throws JSONException for text that is not a JSON object, for example a form
                    // body a=1; the catch below then leaves newJson null.
                    newJson = new JSONObject(stringBody);
                }

                long timeStamp = System.currentTimeMillis() / 1000;
                String brand = Build.BRAND.replace(",", "-");
                String channel = FhLibInit.getChannel();
                String umKey = FhLibInit.getUmKey();

                Lg.d("FhAdvertLib", "[net] --- addPostInterceptor brand = " + brand);
                Lg.d("FhAdvertLib", "[net] --- addPostInterceptor channel = " + channel);
                Lg.d("FhAdvertLib", "[net] --- addPostInterceptor umKey = " + umKey);

                // Fields follow the same order as the GET variants, with umKey fifth, giving for
                // example "p,B,M,13,key,12" for time 12 s.
                StringBuffer appendEncrypt = new StringBuffer();
                //顺序不能乱:apkPackageName,brand,deviceName,androidVersion,oaID,timeStamp
                appendEncrypt
                        .append(FhLibInit.getPkg()).append(",")
                        .append(brand).append(",")
                        .append(Build.MODEL.replace(",", "-"))
                        .append(",")
                        .append(Build.VERSION.RELEASE)
                        .append(",")
                        .append(umKey)
                        .append(",")
                        .append(timeStamp);

                Lg.d("FhAdvertLib", "[net] --- addPostInterceptor [未加密sig参数]: " + appendEncrypt.toString());

                //加密签名sig
                String sig = EncryptUtil.encrypt(appendEncrypt.toString());

                Lg.d("FhAdvertLib", "[net] --- addPostInterceptor [加密sig参数] = " + sig);

                // put overwrites keys the caller already sent, so these four take priority over
                // body values with the same name. F_VersionCode is stored as getVersionCode
                // returns it, while the query variants send it as a string.
                newJson.put("F_Package", FhLibInit.getPkg());
                newJson.put("F_Channel", channel);
                newJson.put("F_VersionCode", FhLibInit.getVersionCode());
                newJson.put("sig", sig);

            } catch (Exception e) {
                // If a put fails after parsing, newJson is non-null but only partly filled, and it
                // is still sent as the new body.
                e.printStackTrace();
                Log.e("FhAdvertLib", "[net] error: " + e.getMessage());
            }

            // body 不是 JSON 时无法追加参数，按原请求发送
            if (newJson == null) {
                return chain.proceed(original);
            }

            //如果我们需要对PostBody查看整理，就需要新构建一个新的Body,然后赋值
            mediaType = original.body().contentType();
            // Keeps the caller's content type unless it is missing, empty or
            // application/octet-stream; in those three cases JSON with UTF-8 is declared.
            if (mediaType == null || TextUtils.isEmpty(mediaType.toString())
                    || mediaType.toString().equalsIgnoreCase("application/octet-stream")) {
                mediaType = MediaType.parse("application/json;charset=UTF-8");
            }
            RequestBody newBody = RequestBody.create(newJson.toString(), mediaType);
            // newBuilder copies the original URL and headers, and post replaces both the method
            // and the body.
            Request request = original.newBuilder()
                    .post(newBody)
                    .build();

            Lg.d("FhAdvertLib", "[net] --- addPostInterceptor [完整请求参数]：" + newJson.toString());
            Lg.d("FhAdvertLib", "[net] --- addPostInterceptor [mediaType]：" + mediaType);
            return chain.proceed(request);
        };
    }

    /**
     * 给所有请求添加，请求头、参数
     */
    public static Interceptor addHeaderAndParamsInterceptor() {
        // addHeader appends rather than replaces, so a Content-Type the caller already set is sent
        // alongside this one. The brand header is the raw Build.BRAND, without comma replacement.
        return chain -> {
            Request original = chain.request();
            String method = original.method();

            Request request = original.newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("package", FhLibInit.getPkg())
                    .addHeader("version", "" + FhLibInit.getVersionCode())
                    .addHeader("channel", FhLibInit.getChannel())
                    .addHeader("brand", Build.BRAND)
                    .build();

            Log.d("FhAdvertLib", "[net] channel = " + FhLibInit.getChannel());
            Log.d("FhAdvertLib", "[net] brand = " + Build.BRAND);
            Log.d("FhAdvertLib", "[net] method = " + method);
            // The comparison ignores case; any other method, such as PUT or DELETE, goes on with
            // only the added headers.
            if (method.equalsIgnoreCase("GET")) {
                return initGetRequest(chain, request);
            } else if (method.equalsIgnoreCase("POST")) {
                return initPostRequest(chain, request);
            }
            return chain.proceed(request);
        };
    }

    /**
     * get拦截器：实现 给GET请求追加、替换参数
     */
    private static Response initGetRequest(Interceptor.Chain chain, Request request) throws IOException {
        //获取原始的originalRequest
        HttpUrl oldHttpUrl = request.url();

        Lg.d("FhAdvertLib", "[net] --- initGetRequest [请求地址]: " + oldHttpUrl.toString());

        HttpUrl newFullUrl = oldHttpUrl;
        // contains matches the path anywhere in the full URL text, query string included; URLs
        // without it pass through unchanged apart from the headers added earlier.
        if (oldHttpUrl.toString().contains(url_updateAdvert)) {
            //获取originalHttpUrl的Builder
            HttpUrl.Builder builder = oldHttpUrl.newBuilder();
            //添加新增的参数
            builder
                    .addQueryParameter("appName", FhLibInit.getPkg())
                    .addQueryParameter("channel", FhLibInit.getChannel())
                    .addQueryParameter("versionCode", "" + FhLibInit.getVersionCode())
                    .addQueryParameter("brand", Build.BRAND);

            //新的url
            newFullUrl = builder.build();
        }
        //生成新的Request
        Request request2 = request.newBuilder()
                .url(newFullUrl)
                .build();
        return chain.proceed(request2);
    }

    /**
     * post拦截器
     */
    private static Response initPostRequest(Interceptor.Chain chain, Request request) throws IOException {
        // Reads the body the same way addPostInterceptor does; this text is used only by the
        // url_clickRate branch and in logs.
        String oldFullUrl = request.url().toString();
        RequestBody requestBody = request.body();
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        String stringBody = buffer.readUtf8();

        HttpUrl url = request.url();
        Lg.d("FhAdvertLib", "[net] --- initPostRequest [请求地址]: " + url.toString());
        Lg.d("FhAdvertLib", "[net] --- initPostRequest [接口传入请求参数]: " + stringBody);

        // Starts empty: for a URL that matches neither branch, the outgoing body becomes {} and
        // the text read above is not sent.
        JSONObject newJson = new JSONObject();
        try {
            // Checked first, so a URL containing both paths takes this branch. The caller's body
            // is ignored and replaced with fields built from FhLibInit and device data.
            if (oldFullUrl.contains(url_freeTime)) {
                FreeTimeReq freeTimeReq = new FreeTimeReq();
                freeTimeReq.setF_Package(FhLibInit.getPkg());
                freeTimeReq.setF_Channel(FhLibInit.getChannel());
                freeTimeReq.setF_VersionCode("" + FhLibInit.getVersionCode());
                // Uses MANUFACTURER rather than BRAND as elsewhere, lowercased with Locale.ROOT so
                // the result does not depend on the device language.
                freeTimeReq.setBrand(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
                // isVip is always sent as "1" here.
                freeTimeReq.setIsVip("1");

                // The entity goes out as the string from FreeTimeReq.toString, nested under
                // stringEntity, next to a fixed code of "0".
                newJson.put("stringEntity", freeTimeReq.toString());
                newJson.put("code", "0");
            } else if (oldFullUrl.contains(url_clickRate)) {
                // The original body text is sent as one JSON string value, so {"a":1} becomes
                // {"strEntity":"{\"a\":1}"}.
                newJson.put("strEntity", stringBody);
            }

        } catch (JSONException e) {
            // A put failure leaves newJson as built so far, and the request is still sent with it.
            e.printStackTrace();
        }

        //如果我们需要对PostBody查看整理，就需要新构建一个新的Body,然后赋值
        MediaType mediaType = request.body().contentType();
        if (mediaType == null || TextUtils.isEmpty(mediaType.toString())
                || mediaType.toString().equalsIgnoreCase("application/octet-stream")) {
            mediaType = MediaType.parse("application/json;charset=UTF-8");
        }

        Log.d("FhAdvertLib", "[net] --- initPostRequest  [新请求参数]：" + newJson.toString());
        Log.d("FhAdvertLib", "[net] --- initPostRequest  [mediaType]：" + mediaType);

        RequestBody newBody = RequestBody.create(newJson.toString(), mediaType);
        // Rebuilds the request as a POST with the new body while keeping its URL and headers,
        // including those added in addHeaderAndParamsInterceptor.
        Request request2 = request.newBuilder()
                .post(newBody)
                .build();
        return chain.proceed(request2);
    }


}
