// Stand-in for the Flutter engine's FlutterEngine, written from its callers in this project
// (not copied from Flutter). Holds the messenger (DartExecutor), the texture registry
// (FlutterRenderer) and the plugins of one engine.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        Context app = context.getApplicationContext();
        plugins = new PluginRegistry(app != null ? app : context, dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches all plugins (activity first, then engine). */
    public void destroy() {
        plugins.removeAll();
    }
}
