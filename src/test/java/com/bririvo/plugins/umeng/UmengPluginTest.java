/*
 * Drives the push and analytics plugin from the Dart side of a freshly started MainActivity. It
 * calls methods on the plugin's method channel and reads the replies and the calls the plugin
 * makes back to Dart. Replies the SDK gives through callbacks are produced by invoking the
 * callbacks held by PushAgent directly. The main looper is idled after each step so that replies
 * and calls posted there arrive before the asserts.
 */
package com.bririvo.plugins.umeng;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.bririvo.sugrq.MainActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UmengPluginTest {
  private static final String CHANNEL = "com.bririvo.plugins/umeng_method";
  private DartExecutor dart;

  @Before
  public void startApp() {
    // A new activity for each test gives each test its own engine and Dart executor.
    dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
  }

  /**
   * Idles the main looper so a reply posted there arrives. A method with no handler comes back as
   * the string notImplemented, which lets asserts compare it like any other value.
   */
  private Object call(String method, Object arguments) {
    DartExecutor.Reply reply = dart.callMethod(CHANNEL, method, arguments);
    shadowOf(getMainLooper()).idle();
    assertTrue(method, reply.replied);
    return reply.notImplemented ? "notImplemented" : reply.value;
  }

  @Test
  public void initRegistersWithArgumentsOrDefaultsAndAnalyticsCallsReplyTrue() {
    Map<String, Object> settings = new HashMap<>();
    settings.put("logEnabled", true);
    settings.put("encryptEnabled", true);
    settings.put("sessionContinueMillis", 60000);
    settings.put("catchUncaughtExceptions", false);
    settings.put("pageCollectionMode", "MANUAL");
    assertEquals(true, call("init", settings));
    // init with no arguments must still reply true.
    assertEquals(true, call("init", null));
    assertEquals(true, call("register", null));

    Map<String, Object> event = new HashMap<>();
    event.put("eventId", "sync");
    event.put("label", "ukey");
    assertEquals(true, call("event", event));
    assertEquals(true, call("pageStart", Collections.singletonMap("viewName", "home")));
    assertEquals(true, call("pageEnd", Collections.singletonMap("viewName", "home")));
    assertEquals(true, call("configure", null));
    assertEquals("notImplemented", call("unknown", null));
  }

  @Test
  public void enableDisableAndSetAliasReplyFromTheSdkAndRegistrationReachesDart() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The process as Android lists it on a phone, which the SDK looks its name up in.
    shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
        List.of(new ActivityManager.RunningAppProcessInfo("com.bririvo.sugrq", Process.myPid(), null)));
    PushAgent agent = PushAgent.getInstance(context);

    DartExecutor.Reply enabled = dart.callMethod(CHANNEL, "enable", null);
    // enable's reply waits for the SDK callback: onSuccess here yields true, and onFailure below
    // yields false for disable.
    agent.getCallback().onSuccess();
    shadowOf(getMainLooper()).idle();
    assertEquals(true, enabled.value);
    DartExecutor.Reply disabled = dart.callMethod(CHANNEL, "disable", null);
    agent.getCallback().onFailure("-1", "disable failed");
    shadowOf(getMainLooper()).idle();
    assertEquals(false, disabled.value);
    Map<String, Object> alias = new HashMap<>();
    alias.put("phone", "13800000000");
    alias.put("alias", "PHONE");
    DartExecutor.Reply aliased = dart.callMethod(CHANNEL, "setAlias", alias);
    // The SDK answers from a thread of its own; without a device token it answers false.
    for (int i = 0; i < 100 && !aliased.replied; i++) {
      // Polls at most 100 times, 100 ms apart, so the test waits up to ten seconds for the reply.
      Thread.sleep(100);
      shadowOf(getMainLooper()).idle();
    }
    assertEquals(false, aliased.value);

    call("init", null);
    // The list fills as the plugin calls Dart, so reading it after onSuccess shows the
    // registration call last.
    List<MethodCall> calls = dart.invokedMethods(CHANNEL);
    agent.getRegisterCallback().onSuccess("token-1");
    shadowOf(getMainLooper()).idle();
    MethodCall last = calls.get(calls.size() - 1);
    assertEquals("onRegisterSuccess", last.method);
    assertEquals("token-1", last.argument("deviceToken"));
  }

  @Test
  public void pushMessagesAndClicksReachDart() throws Exception {
    call("init", null);
    Context context = RuntimeEnvironment.getApplication();
    // The body title is what Dart should receive as message, and the extra object is what it
    // should receive as extras.
    UMessage message = new UMessage(new JSONObject(
        "{\"msg_id\":\"m1\",\"display_type\":\"notification\",\"extra\":{\"type\":\"bloodSugar\"},"
            + "\"body\":{\"title\":\"Measure\",\"text\":\"now\",\"after_open\":\"go_app\"}}"));
    List<MethodCall> calls = dart.invokedMethods(CHANNEL);

    ((UmengMessageHandler) PushAgent.getInstance(context).getMessageHandler()).dealWithNotificationMessage(context, message);
    shadowOf(getMainLooper()).idle();
    // One notification produces exactly one call to Dart.
    assertEquals(1, calls.size());
    assertEquals("onReceiveNotification", calls.get(0).method);
    assertEquals("Measure", calls.get(0).argument("message"));
    assertEquals(Collections.singletonMap("type", "bloodSugar"), calls.get(0).argument("extras"));

    calls.clear();
    ((UmengNotificationClickHandler) PushAgent.getInstance(context).getNotificationClickHandler()).launchApp(context, message);
    shadowOf(getMainLooper()).idle();
    assertEquals("onLaunchApp", calls.get(0).method);
    // A click passes the message's raw JSON as a string, not as a map.
    assertEquals(message.getRaw().toString(), calls.get(0).arguments);
  }
}
