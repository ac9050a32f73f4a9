// Stand-in for the Flutter engine's FlutterCallbackInformation, written from its callers in this
// project (not copied from Flutter). There is no Dart VM to ask, so the Dart end (the start
// program or a test) registers what a callback handle stands for with register(), optionally
// with the Dart function itself (dartFunction), which DartExecutor.executeDartCallback runs.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> registered = new ConcurrentHashMap<>();

    public final String callbackName;
    public final String callbackClassName;
    public final String callbackLibraryPath;
    /** What the Dart function does when run, given its engine's Dart end; may be null. */
    public final Consumer<BinaryMessenger> dartFunction;

    public FlutterCallbackInformation(String callbackName, String callbackClassName, String callbackLibraryPath,
            Consumer<BinaryMessenger> dartFunction) {
        this.callbackName = callbackName;
        this.callbackClassName = callbackClassName;
        this.callbackLibraryPath = callbackLibraryPath;
        this.dartFunction = dartFunction;
    }

    /** The information registered for handle, or null. */
    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return registered.get(handle);
    }

    /** Makes handle known (as Dart's PluginUtilities would); null forgets it. */
    public static void register(long handle, FlutterCallbackInformation info) {
        if (info == null) {
            registered.remove(handle);
        } else {
            registered.put(handle, info);
        }
    }
}
