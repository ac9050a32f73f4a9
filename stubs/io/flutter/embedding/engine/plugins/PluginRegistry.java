// Stand-in for the Flutter engine's plugin registry, written from its callers in this project
// (not copied from Flutter). Keeps an engine's plugins, tells them when they join and leave the
// engine, and tells the ActivityAware ones when an activity joins and leaves.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

public final class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(Context applicationContext, BinaryMessenger binaryMessenger) {
        this.pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, binaryMessenger);
    }

    /** Adds plugin (a second plugin of the same class is ignored) and attaches it. */
    public void add(FlutterPlugin plugin) {
        for (FlutterPlugin existing : plugins) {
            if (existing.getClass() == plugin.getClass()) {
                System.err.println("PluginRegistry: " + plugin.getClass().getName() + " is already added");
                return;
            }
        }
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** Detaches every plugin (from the activity first, if one is attached) and forgets them. */
    public void removeAll() {
        detachFromActivity();
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    /** Attaches activity to the ActivityAware plugins, replacing any activity attached before. */
    public void attachToActivity(Activity activity) {
        detachFromActivity();
        ActivityPluginBinding binding = () -> activity;
        activityBinding = binding;
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(binding);
            }
        }
    }

    /** Detaches the attached activity, if any, from the ActivityAware plugins. */
    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        activityBinding = null;
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }
}
