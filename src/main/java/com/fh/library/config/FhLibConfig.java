/*
 * Static, process-wide holder for what the library learned from the server: each setter stores a
 * value and its getter returns it unchanged, so every getter but getUUID returns null until its
 * setter has run. getUUID instead reads the device id through StoreConfig with the context saved
 * by FhLibInit.init, so it depends on init having run first.
 */
package com.fh.library.config;

import com.fh.library.store.StoreConfig;
import com.fh.library.tools.net.model.FreeTimeModel;
import com.fh.library.tools.net.model.UrlInterceptModel;

import java.util.List;

/**
 * The library's switches and what it keeps from the server's answers: the app config, the ad
 * list's timestamp number and the URL intercept rules.
 */
public class FhLibConfig {
    /**
     * Lg reads this flag on every call, so switching it at runtime changes logging from the next
     * message on.
     */
    public static boolean debug = false;

    private static String timeStampNo;
    private static FreeTimeModel appConfig;
    private static List<UrlInterceptModel> urlInterceptModels;

    public static String getUUID() {
        return StoreConfig.getOrCreateDeviceUuid(FhLibInit.getContext());
    }

    public static String getTimeStampNo() {
        return timeStampNo;
    }

    public static void setTimeStampNo(String timeStampNo) {
        FhLibConfig.timeStampNo = timeStampNo;
    }

    public static FreeTimeModel getAppConfig() {
        return appConfig;
    }

    public static void setAppConfig(FreeTimeModel appConfig) {
        FhLibConfig.appConfig = appConfig;
    }

    public static List<UrlInterceptModel> getUrlInterceptModels() {
        return urlInterceptModels;
    }

    public static void setUrlInterceptModels(List<UrlInterceptModel> urlInterceptModels) {
        FhLibConfig.urlInterceptModels = urlInterceptModels;
    }
}
