/*
 * Keeps app-level and session state as key-value pairs, mostly in a private SharedPreferences file
 * named by TABLE_NAME, through static getter and setter pairs that each reopen that file from the
 * given Context. Writers use apply(), so the new value is visible to the next read at once while
 * the disk write happens in the background. Login state spans four keys (user id, token, VIP flag,
 * login flag), which setVisitorLoginInfo and clearLoginInfo rewrite together in one edit. Only the
 * UMENG_ID value goes through StoreMgr instead of this file.
 */
package com.fh.library.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.fh.library.tools.log.Lg;

import java.util.UUID;

public class StoreConfig {

    /**
     * Name of the preferences file that every Context-taking method here opens; renaming it leaves
     * values saved under the old name unreachable through this class.
     */
    public static final String TABLE_NAME = "initpolicy";
    /**
     * Keys inside that file; a getter and its setter must use the same key, and changing a key
     * string orphans any value already saved under the old string.
     */
    public static final String IS_POLICY_AGREED = "IS_POLICY_AGREED";
    public static final String UMENG_ID = "umeng_id";
    public static final String DEVICE_UUID = "device_uuid";
    public static final String USER_ID = "user_login_id";
    public static final String USER_IS_VIP = "user_is_vip";
    public static final String USER_LOGIN_STATUS = "user_login_status";
    public static final String APP_STRAT_TIMES = "app_strat_times";
    public static final String FUNC_USED_TIMES_INTERSTITIAL = "func_used_times_interstitial";
    public static final String FIRST_USE_TIME = "first_use_time";
    public static final String USER_TOKEN = "user_login_token";
    public static final String POLICY_UPDATE_NOTIFY = "policy_notify";
    public static final String USER_LOGIN_INFO = "user_login_info";
    public static final String USER_LOCAL_VIP = "user_local_vip";

    private static final String TAG = "StoreConfig";
    /**
     * Returns the stored device id, creating it on first use: a missing or empty value triggers a
     * random UUID, which is saved and returned, and later calls return that same string until the
     * preference is removed.
     */
    public static String getOrCreateDeviceUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(DEVICE_UUID, "");
        Log.d(TAG, "getOrCreateDeviceUuid(),  exit old uuid = " + uuid);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            // apply() updates the in-memory map at once, so a later call in the same process reads
            // this value instead of generating another, even before the disk write finishes.
            preferences.edit().putString(DEVICE_UUID, uuid).apply();
            Log.d(TAG, "getOrCreateDeviceUuid(), generated new uuid = " + uuid);
        }
        return uuid;
    }

    public static boolean getPolicyAgreed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install counts as not agreed until
        // setPolicyAgreed(true) runs.
        return preferences.getBoolean(IS_POLICY_AGREED, false);// true代表同意
    }

    public static void setPolicyAgreed(Context context, boolean isAgreed) {
        Log.d(TAG, "setPolicyAgreed(), isAgreed = " + isAgreed);
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_POLICY_AGREED, isAgreed);
        editor.apply();// 提交数据保存
    }

    /**
     * 保存友盟key
     *
     * @param key
     */
    public static void setUmengId(String key) {
        Lg.d(TAG, " - setUMengId(), key = " + key);
        // Stored through StoreMgr rather than the TABLE_NAME preferences file, so getUmengId reads
        // it back the same way.
        StoreMgr.get().put(UMENG_ID, key);
    }

    /**
     * 获取保存的友盟key
     *
     * @return
     */
    public static String getUmengId() {
        // Empty string when nothing was saved.
        String key = StoreMgr.get().getStrValue(UMENG_ID, "");
        Lg.d(TAG, " - getUMengId(), key = " + key);
        return key;
    }

    public static String getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        // "0" stands for no user: it is both the default for an absent key and what clearLoginInfo
        // writes, so the two states read the same.
        String userId = preferences.getString(USER_ID, "0");
        Log.d(TAG, "getUserId(), token = " + userId);
        return userId;
    }

    public static void saveUserId(Context context, String userId) {
        Log.d(TAG, "saveUserId(), userId = " + userId);
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_ID, userId);
        editor.apply();// 提交数据保存
    }

    public static String getUserToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        // Like the user id, a missing token reads as "0", the same value clearLoginInfo stores.
        String token = preferences.getString(USER_TOKEN, "0");
        // Logs only whether the token is non-empty, not the token itself.
        Log.d(TAG, "getUserToken(), token set = " + !TextUtils.isEmpty(token));
        return token;
    }

    public static void saveUserToken(Context context, String token) {
        Log.d(TAG, "saveUserToken(), token set = " + !TextUtils.isEmpty(token));
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_TOKEN, token);
        editor.apply();// 提交数据保存
    }

    public static boolean getLoginStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        boolean isLogined = preferences.getBoolean(USER_LOGIN_STATUS, false);// true代表登录
        Log.d(TAG, "getLoginStatus(), isLogined = " + isLogined);
        return isLogined;
    }

    public static void saveLoginStatus(Context context, boolean isLogined) {
        Log.d(TAG, "saveLoginStatus(), isLogined = " + isLogined);
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_LOGIN_STATUS, isLogined);// true代表登录
        editor.apply();// 提交数据保存
    }

    public static boolean getVipStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        // Server-side VIP flag, read and written separately from USER_LOCAL_VIP.
        boolean isVip = preferences.getBoolean(USER_IS_VIP, false);
        Log.d(TAG, "getVipStatus(), isvip = " + isVip);
        return isVip;
    }

    public static void saveVipStatus(Context context, boolean isVipStatus) {
        Log.d(TAG, "saveVipStatus(), isVipStatus = " + isVipStatus);
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_IS_VIP, isVipStatus);// true代表vip
        editor.apply();// 提交数据保存
    }

    public static boolean isLocalVip(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        // Kept apart from USER_IS_VIP, so clearLoginInfo and setVisitorLoginInfo leave this flag
        // untouched.
        boolean status = preferences.getBoolean(USER_LOCAL_VIP, false);
        Log.d(TAG, "isLocalVip(), status = " + status);
        return status;
    }

    public static void setLocalVip(Context context, boolean status) {
        Log.d(TAG, "setLocalVip(), status = " + status);
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_LOCAL_VIP, status);
        editor.apply();// 提交数据保存
    }

    /**
     * 游客登录设置登录信息
     * @param context
     * @param userId
     * @param token
     */
    public static void setVisitorLoginInfo(Context context, String userId, String token) {
        // All four values go into one editor and one apply(), so readers of these preferences see
        // them change together.
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_ID, userId);
        editor.putString(USER_TOKEN, token);
        editor.putBoolean(USER_IS_VIP, false);// 非vip
        // A visitor gets an id and a token yet is stored as logged out and non-VIP, so
        // getLoginStatus returns false for visitors.
        editor.putBoolean(USER_LOGIN_STATUS, false);// 非登录
        editor.apply();// 提交数据保存
    }

    public static void clearLoginInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Resets the keys to the same "0" and false values the getters return for absent keys,
        // rather than removing them.
        editor.putString(USER_ID, "0");
        editor.putString(USER_TOKEN, "0");
        editor.putBoolean(USER_IS_VIP, false);// 非vip
        editor.putBoolean(USER_LOGIN_STATUS, false);// 非登录
        editor.apply();// 提交数据保存
    }

    public static int getAppStartTimes(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        // Zero until setAppStartTimes has run at least once.
        int times = preferences.getInt(APP_STRAT_TIMES, 0);
        Log.d(TAG, "getAppStartTimes(), times = " + times);
        return times;
    }

    /**
     * Takes no value: it reads the current count and stores count + 1, so a stored 3 becomes 4;
     * the log line shows the count before the increment.
     */
    public static void setAppStartTimes(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int times = preferences.getInt(APP_STRAT_TIMES, 0);
        Log.d(TAG, "setAppStartTimes(), times = " + times);
        times += 1;
        editor.putInt(APP_STRAT_TIMES, times);
        editor.apply();// 提交数据保存
    }

    public static long getFirstUseTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        // 0 means no time was ever recorded; otherwise it is milliseconds since the epoch, as
        // written by setFirstUseTime or updateFirstUseTime.
        long timestamp = preferences.getLong(FIRST_USE_TIME, 0);
        Log.d(TAG, "getAppStartTimes(), timestamp = " + timestamp);
        return timestamp;
    }

    public static void setFirstUseTime(Context context) {
        // Overwrites any earlier value with the current wall-clock time on every call; the first
        // use is kept only if callers invoke this while getFirstUseTime still returns 0.
        long timestamp = System.currentTimeMillis();
        Log.d(TAG, "setAppStartTimes(), timestamp = " + timestamp);
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(FIRST_USE_TIME, timestamp);
        editor.apply();// 提交数据保存
    }

    public static void updateFirstUseTime(Context context, long time) {
        // Stores the caller's timestamp as given, with no check for zero or future values.
        Log.d(TAG, "updateFirstUseTime(), timestamp = " + time);
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(FIRST_USE_TIME, time);
        editor.apply();// 提交数据保存
    }
    /**
     * 是否弹出提示过策略与条款封面
     * @param context
     */
    public static boolean isPolicyNotify(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        // Unlike the other flags, this one defaults to true, so it reads true until
        // setPolicyNotify stores false.
        boolean status = preferences.getBoolean(POLICY_UPDATE_NOTIFY, true);
        Log.d(TAG, "isPolicyNotify(), status = " + status);
        return status;
    }

    public static void setPolicyNotify(Context context, boolean status) {
        Log.d(TAG, "setPolicyNotify(), status = " + status);
        SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(POLICY_UPDATE_NOTIFY, status);
        editor.apply();// 提交数据保存
    }
}
