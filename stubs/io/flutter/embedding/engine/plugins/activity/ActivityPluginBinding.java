// Stand-in for the Flutter engine's ActivityPluginBinding, written from its callers in this
// project (not copied from Flutter). What an ActivityAware plugin gets from the activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {

    Activity getActivity();
}
