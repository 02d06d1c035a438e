// Stand-in for the Flutter engine's io.flutter.plugin.common.PluginRegistry: the project's code runs without the engine.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

/** Hands older (v1) plugins their Registrar. */
public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    /** What an older (v1) plugin's registerWith is given. */
    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();
    }
}
