package com.fh.library.config;

import android.content.Context;

/**
 * What the host app tells the library once at start: its context, the address of the ad/config
 * server (a base URL ending in "/") and the package, channel, Umeng key and version code that every
 * request carries.
 */
public class FhLibInit {
    private static Context context;
    private static String baseUrl;
    private static String pkg;
    private static String channel;
    private static String umKey;
    private static int versionCode;

    public static void init(Context context, String baseUrl, String pkg, String channel, String umKey, int versionCode) {
        FhLibInit.context = context.getApplicationContext();
        FhLibInit.baseUrl = baseUrl;
        FhLibInit.pkg = pkg;
        FhLibInit.channel = channel;
        FhLibInit.umKey = umKey;
        FhLibInit.versionCode = versionCode;
    }

    public static Context getContext() {
        return context;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getPkg() {
        return pkg;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getUmKey() {
        return umKey;
    }

    public static int getVersionCode() {
        return versionCode;
    }
}
