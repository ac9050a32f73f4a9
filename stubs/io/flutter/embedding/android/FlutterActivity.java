// Stand-in for the Flutter engine's FlutterActivity, written from its callers in this project
// (not copied from Flutter). An activity that owns one FlutterEngine for its lifetime; it draws
// nothing. Subclasses set the engine up in configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        FlutterEngine engine = flutterEngine;
        if (engine != null) {
            engine.getPlugins().detachFromActivity();
            cleanUpFlutterEngine(engine);
            engine.destroy();
            flutterEngine = null;
        }
        super.onDestroy();
    }

    /** Called in onCreate once the engine exists; empty here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Called in onDestroy before the engine is destroyed; empty here. */
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine, from onCreate until onDestroy; null otherwise. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
