// Stand-in for the Flutter engine's ActivityAware: the project's code runs without the engine.
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that is told when an activity is attached to or detached from its engine. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
