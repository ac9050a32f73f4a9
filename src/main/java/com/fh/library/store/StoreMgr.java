package com.fh.library.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.fh.library.config.FhLibInit;

/**
 * The library's general key-value store: a preferences file of its own, apart from StoreConfig's
 * "initpolicy", in the context FhLibInit was given.
 */
public class StoreMgr {
    public static final String TABLE_NAME = "fh_lib_store";
    private static final StoreMgr instance = new StoreMgr();

    public static StoreMgr get() {
        return instance;
    }

    private SharedPreferences preferences() {
        return FhLibInit.getContext().getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public String getStrValue(String key, String defValue) {
        return preferences().getString(key, defValue);
    }
}
