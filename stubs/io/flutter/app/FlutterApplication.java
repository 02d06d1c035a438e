// Stand-in for the Flutter engine's FlutterApplication: the project's code runs without the engine.
package io.flutter.app;

import android.app.Activity;
import android.app.Application;

/** An Application that keeps the current activity as the app sets it. */
public class FlutterApplication extends Application {
    private Activity mCurrentActivity = null;

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }
}
