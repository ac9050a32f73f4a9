// Stand-in for the Flutter engine's FlutterLoader, written from its callers in this project
// (not copied from Flutter). Flutter's assets sit under "flutter_assets/" in the APK's assets;
// there is nothing native to load, so initialization only records that it was asked for. As
// Flutter's do, both initialization calls throw IllegalStateException off the main thread.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Looper;

public final class FlutterLoader {
    private static final String BUNDLE = "flutter_assets";

    private volatile boolean started;

    /** The path in the APK's assets of a Flutter asset declared as asset. */
    public String getLookupKeyForAsset(String asset) {
        return BUNDLE + "/" + asset;
    }

    public String findAppBundlePath() {
        return BUNDLE;
    }

    public void startInitialization(Context applicationContext) {
        onMainThread("startInitialization");
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        onMainThread("ensureInitializationComplete");
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete called before startInitialization");
        }
    }

    private static void onMainThread(String method) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(method + " must be called on the main thread");
        }
    }
}
