// Stand-in for the Flutter engine's plugins.PluginRegistry: the project's code runs without the engine.
package io.flutter.embedding.engine.plugins;

/** The engine's plugins; see FlutterEngine.getPlugins(). */
public interface PluginRegistry {
    /** Attaches the plugin to the engine (and to the activity, if one is attached). */
    void add(FlutterPlugin plugin);
}
