// Stand-in for the Flutter engine's io.flutter.FlutterInjector: the project's code runs without the engine.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Holds the one FlutterLoader of the process. */
public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();

    private final FlutterLoader flutterLoader = new FlutterLoader();

    private FlutterInjector() {
    }

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
