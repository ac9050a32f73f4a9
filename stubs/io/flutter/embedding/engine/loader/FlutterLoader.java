// Stand-in for the Flutter engine's FlutterLoader, written from its callers in this project
// (not copied from Flutter). Flutter's assets sit under "flutter_assets/" in the APK's assets;
// there is nothing native to load, so initialization only records that it was asked for.
package io.flutter.embedding.engine.loader;

import android.content.Context;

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
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete called before startInitialization");
        }
    }
}
