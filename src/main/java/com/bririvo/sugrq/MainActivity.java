/*
 * Hosts the Flutter UI in a fullscreen activity that sends volume keys to the voice-call stream.
 * When it is relaunched with a medication or blood-sugar notification intent, it appends that
 * notification's extras as a JSON object to a JSON array string stored under
 * flutter.notification.data in FlutterSharedPreferences. MipushTestActivity writes to the same
 * key, so both feed one queue that the Flutter side can read. Each writer reads the whole array,
 * adds one entry and writes it all back.
 */
package com.bririvo.sugrq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {
  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
  }


  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // While this activity is in front, the volume keys adjust the voice-call stream rather than
    // the media stream.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    // 全屏并隐藏导航栏
    int uiOptions;
    // From API 19, SYSTEM_UI_FLAG_IMMERSIVE keeps the bars hidden while the user interacts, until
    // they swipe them back. Older devices lack that flag and use LOW_PROFILE instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE;
    } else {
      uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }
    // If setting the flags fails, the error is swallowed and the window keeps its default bars.
    try {
      getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    } catch (Exception e) {
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {
    super.onPointerCaptureChanged(hasCapture);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only intents whose type extra is in typeList are stored. A missing or other type leaves the
    // stored queue untouched.
    String type = intent.getStringExtra("type");
    // These extras are copied into the record only when present, so absent ones are left out
    // rather than stored as null.
    List<String> parmList = new ArrayList<String>(Arrays.asList(
            "outBizNo", "type",
            "drugList", "title", "triggerTime"));
    List<String> typeList = new ArrayList<String>(Arrays.asList("medication",
            "bloodSugar"));
    if (type != null && typeList.contains(type)) {
      try {
        Map<String, String> push = new HashMap<>();
        push.put("type", type);
        // 将通知携带的参数存入 push，outBizNo 同时作为 id
        for (String p : parmList){
          if(intent.hasExtra(p)){
            // outBizNo is also copied under the key id. For example, an intent with outBizNo 42
            // and type medication yields type, id 42 and outBizNo 42.
            if(p=="outBizNo"){
              push.put("id", intent.getStringExtra(p));
            }
            push.put(p, intent.getStringExtra(p));
          }
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        // An empty string means there is no queue yet, so a fresh list is used instead of parsing.
        String store_push = sharedPreferences.getString("flutter.notification.data", "");
        List<String> push_list = new LinkedList<>();
        if(!store_push.isEmpty()){
          push_list = JSON.parseArray(store_push, String.class);
        }
        String pushJson = JSON.toJSONString(push);
        push_list.add(pushJson);
        String stor_push_msg = JSON.toJSONString(push_list);
        Log.d(
                "MainActivity",
                pushJson
        );
        // commit writes synchronously, so the grown array is saved before the method returns. A
        // parse error thrown earlier is caught below and skips the write, leaving the stored value
        // as it was.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 用putString的方法保存数据
        editor.putString("flutter.notification.data", stor_push_msg);
        // 提交当前数据
        editor.commit();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

  }


}
