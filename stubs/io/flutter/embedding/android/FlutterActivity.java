// Stand-in for the Flutter engine's FlutterActivity: the project's code runs without the engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Makes its own FlutterEngine when created, attaches itself to it, then lets the subclass
 * configure it. No Flutter UI is drawn.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(getApplicationContext());
        flutterEngine.attachToActivity(this);
        // Flutter's FlutterActivity registers the generated plugins in its own
        // configureFlutterEngine; here that default body is empty, so only what a subclass adds
        // gets registered.
        configureFlutterEngine(flutterEngine);
    }

    /** Subclasses register their plugins here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }
}
