// Stand-in for the Flutter engine's ActivityPluginBinding: the project's code runs without the engine.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** What an ActivityAware plugin is given when an activity is attached. */
public interface ActivityPluginBinding {
    Activity getActivity();
}
