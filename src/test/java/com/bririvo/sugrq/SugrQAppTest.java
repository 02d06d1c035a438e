/*
 * Checks the glue in the application and MainActivity: push start-up gated by the privacy
 * preference, registration of each plugin channel, and the window setup. It also checks how alarm
 * and push intents become entries of a queue stored in FlutterSharedPreferences under
 * flutter.notification.data. The queue is read back with fastjson as a JSON array whose elements
 * are themselves JSON strings.
 */
package com.bririvo.sugrq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.alibaba.fastjson.JSON;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SugrQAppTest {
  /**
   * Returns the empty string when nothing has been queued, which the asserts compare against.
   */
  private static String queue() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .getString("flutter.notification.data", "");
  }

  /**
   * title is derived as T plus outBizNo, so entries can be checked against it; for example, A1
   * gives TA1.
   */
  private static Intent alarm(String type, String outBizNo) {
    return new Intent().putExtra("type", type).putExtra("outBizNo", outBizNo).putExtra("title", "T" + outBizNo);
  }

  @Test
  public void pushIsFullyInitialisedOnlyAfterPrivacyConsent() throws Exception {
    // The app has started without consent: PushHelper.init, which logs the phone's brand when it
    // registers the vendor channel, has not run.
    SugrQApplication app = (SugrQApplication) RuntimeEnvironment.getApplication();
    // Waits a second so that start-up work on other threads would have logged by now if it ran.
    Thread.sleep(1000);
    assertTrue(ShadowLog.getLogsForTag("PushHelper").isEmpty());

    MyPreferences.getInstance(app).setAgreePrivacyAgreement(true);
    try {
      // Runs onCreate again by hand with consent stored, then polls up to 200 times at 100 ms
      // intervals for PushHelper's log.
      app.onCreate();
      for (int i = 0; i < 200 && ShadowLog.getLogsForTag("PushHelper").isEmpty(); i++) {
        Thread.sleep(100);
      }
      assertFalse(ShadowLog.getLogsForTag("PushHelper").isEmpty());
    } finally {
      // Resets consent so the stored preference does not reach code that runs afterwards.
      MyPreferences.getInstance(app).setAgreePrivacyAgreement(false);
    }
  }

  @Test
  public void mainScreenRegistersEveryPluginAndGoesFullscreen() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    List<String[]> calls = Arrays.asList(
        new String[] {"com.bririvo.plugins/umeng_method", "pageEnd"},
        new String[] {"com.bririvo.plugins/ukey-method", "close"},
        new String[] {"com.bririvo.plugins/bluetooth_roche_method", "close"},
        new String[] {"com.bririvo.plugins/bluetooth_aike_method", "close"},
        new String[] {"plugins.bririvo.com/bluetooth_aike_method", "close"},
        new String[] {"plugins.bririvo.com/bluetooth_bgm_method", "close"});
    // A true reply to each channel's close or pageEnd shows that the channel has a handler after
    // setup.
    for (String[] call : calls) {
      DartExecutor.Reply reply = dart.callMethod(call[0], call[1], null);
      shadowOf(getMainLooper()).idle();
      assertEquals(call[0], true, reply.value);
    }

    // The other version's screen, com.bririvo.sugrq.ilog, sets up the window the same way.
    for (Activity screen : List.of(activity, Robolectric.buildActivity(com.bririvo.sugrq.ilog.MainActivity.class).setup().get())) {
      int flags = screen.getWindow().getDecorView().getSystemUiVisibility();
      int wanted = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
      // Masks the flags so other bits on the window do not matter; all three wanted flags must be
      // on.
      assertEquals(wanted, flags & wanted);
      assertEquals(AudioManager.STREAM_VOICE_CALL, screen.getVolumeControlStream());
    }
  }

  @Test
  public void alarmIntentsQueueOneEntryEachAndOtherTypesNone() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.newIntent(alarm("other", "X"));
    // Type other is not queued, so the preference is still absent.
    assertEquals("", queue());

    controller.newIntent(alarm("medication", "A1").putExtra("drugList", "[]"));
    controller.newIntent(alarm("bloodSugar", "B2").putExtra("triggerTime", "08:00"));
    // Each accepted intent adds one entry; id copies outBizNo, and the other extras are carried
    // over.
    List<String> entries = JSON.parseArray(queue(), String.class);
    assertEquals(2, entries.size());
    Map<String, Object> first = JSON.parseObject(entries.get(0));
    assertEquals("medication", first.get("type"));
    assertEquals("A1", first.get("id"));
    assertEquals("A1", first.get("outBizNo"));
    assertEquals("[]", first.get("drugList"));
    assertEquals("TA1", first.get("title"));
    // MapSortField orders the keys, so the comparison does not depend on map order.
    assertEquals("{\"id\":\"B2\",\"outBizNo\":\"B2\",\"title\":\"TB2\",\"triggerTime\":\"08:00\",\"type\":\"bloodSugar\"}",
        JSON.toJSONString(JSON.parseObject(entries.get(1)), com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
  }

  @Test
  public void pushClickQueuesTheExtraAndOpensTheMainScreen() {
    MipushTestActivity activity = Robolectric.buildActivity(MipushTestActivity.class).setup().get();
    // Drains every start queued during setup, so the next started activity is the one onMessage
    // causes.
    while (shadowOf(activity).getNextStartedActivity() != null) {
      // what the push SDK's own start of the activity led to
    }
    activity.onMessage(new Intent().putExtra("body", "{\"extra\":\"{\\\"type\\\":\\\"bloodSugar\\\"}\",\"title\":\"t\"}"));

    // The extra, a JSON string inside body, is queued as is.
    assertEquals("[\"{\\\"type\\\":\\\"bloodSugar\\\"}\"]", queue());
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
  }
}
