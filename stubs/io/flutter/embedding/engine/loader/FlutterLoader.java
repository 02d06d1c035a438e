// Stand-in for the Flutter engine's FlutterLoader: the project's code runs without the engine.
package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Would load the engine's native library and the Dart code; the stand-in has neither. */
public class FlutterLoader {
    /**
     * Empty in this stub, unlike Flutter's, which loads the engine's native library.
     */
    public void startInitialization(Context applicationContext) {
        // Nothing to load.
    }
}
