// Stand-in for the Flutter engine's FlutterEngine: the project's code runs without the engine.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.Log;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the DartExecutor (the Dart side) and the added plugins, and tells the plugins when an
 * activity is attached or detached.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final Context applicationContext;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final PluginRegistry pluginRegistry = new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
            addPlugin(plugin);
        }
    };
    private Activity activity;
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        Context app = context.getApplicationContext();
        this.applicationContext = app != null ? app : context;
        // Unlike Flutter's FlutterEngine, whose constructor by default starts the native engine
        // and registers the generated plugins, this one starts with no plugins: they come only
        // through getPlugins().add.
        this.pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, this, dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /** The attached activity, or null. */
    public Activity getActivity() {
        return activity;
    }

    /** Attaches the activity; every ActivityAware plugin gets onAttachedToActivity. */
    public void attachToActivity(Activity activity) {
        if (this.activity != null) {
            detachFromActivity();
        }
        this.activity = activity;
        final Activity attached = activity;
        this.activityBinding = new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return attached;
            }
        };
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    /** Every ActivityAware plugin gets onDetachedFromActivity. */
    public void detachFromActivity() {
        if (activity == null) {
            return;
        }
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activity = null;
        activityBinding = null;
    }

    /** Detaches the activity, then every plugin gets onDetachedFromEngine and is removed. */
    public void destroy() {
        detachFromActivity();
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    private void addPlugin(FlutterPlugin plugin) {
        for (FlutterPlugin added : plugins) {
            if (added.getClass() == plugin.getClass()) {
                Log.w(TAG, "Plugin " + plugin.getClass().getName() + " was already added; ignored.");
                return;
            }
        }
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activity != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }
}
