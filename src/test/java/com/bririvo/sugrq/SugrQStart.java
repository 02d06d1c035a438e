/*
 * Starts MainActivity under Robolectric, which registers the plugins, then acts as Dart by calling
 * pageStart on the analytics channel and printing the reply object; it asserts nothing.
 */
package com.bririvo.sugrq;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric from its manifest (SugrQApplication, then MainActivity, which
 * registers the plugins) and, as the Dart side, calls one plugin method and prints the reply.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class SugrQStart {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    DartExecutor.Reply reply = dart.callMethod("com.bririvo.plugins/umeng_method", "pageStart",
        Collections.singletonMap("viewName", "home"));
    // Idles the main looper so the reply is in before it is printed.
    shadowOf(getMainLooper()).idle();
    System.out.println("Dart: pageStart(home) -> " + reply);
  }
}
