// Stand-in for the Flutter engine's ShimPluginRegistry: the project's code runs without the engine.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

/** Gives older (v1) plugins a Registrar backed by a FlutterEngine. */
public class ShimPluginRegistry implements PluginRegistry {
    private final FlutterEngine flutterEngine;

    public ShimPluginRegistry(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    /** activity() is the engine's attached activity at the time of the call (null if none). */
    @Override
    public Registrar registrarFor(String pluginKey) {
        // pluginKey is ignored, so the same key can be asked for twice, whereas Flutter's
        // ShimPluginRegistry throws IllegalStateException for a key already in use.
        return new Registrar() {
            @Override
            public Activity activity() {
                return flutterEngine.getActivity();
            }

            @Override
            public Context context() {
                return flutterEngine.getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return flutterEngine.getDartExecutor();
            }
        };
    }
}
