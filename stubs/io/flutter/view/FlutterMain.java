// Stand-in for the Flutter engine's io.flutter.view.FlutterMain: the project's code runs without the engine.
package io.flutter.view;

import android.content.Context;

import io.flutter.FlutterInjector;

/** The older entry point; it hands over to the FlutterLoader. */
public class FlutterMain {
    public static void startInitialization(Context applicationContext) {
        FlutterInjector.instance().flutterLoader().startInitialization(applicationContext);
    }
}
