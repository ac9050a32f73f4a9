// Stand-in for the Flutter engine's ActivityAware, written from its callers in this project
// (not copied from Flutter). A plugin that is told when an activity joins and leaves its engine.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
