/*
 * Hosts the Flutter UI and records reminder notifications for the Dart side. onCreate sends the
 * volume keys to the voice-call stream and hides the system bars. onNewIntent takes intents whose
 * "type" extra is "medication" or "bloodSugar" and copies their known extras into a string map. It
 * serialises the map to JSON and appends it to a JSON array of strings held in
 * FlutterSharedPreferences under "flutter.notification.data". MipushTestActivity appends to the
 * same queue, so both writers share one format: an array of strings.
 */
package com.bririvo.sugrq.ilog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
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

public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); // this activity will have its own dedicated volume control than global volume change

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航条
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE // 防止系统栏隐藏时内容区域大小发生变化
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // KITKAT and later get the immersive flag. Older releases fall back to low-profile, which
        // dims the bars instead of hiding them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        // Any exception from setting the flags is swallowed, so the activity still starts with the
        // bars visible.
        try {
            this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
        catch (Exception e){}


    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);


        String type = intent.getStringExtra("type");
        // Extras are copied by these names, and only when present on the intent. Absent ones leave
        // no key at all rather than a null value.
        List<String> extraBag = new ArrayList<String>(Arrays.asList("outBizNo","type", "drugList", "title", "triggerTime"));
        List<String> validAlarm =  new ArrayList<String>(Arrays.asList("medication","bloodSugar"));

        // A missing or unlisted type returns before preferences are read, so nothing is queued.
        if (type==null||!validAlarm.contains(type)) {
            return;
        }

        try {
            HashMap<String, String> message = new HashMap<>();
            message.put("type", type);

            for (String extra : extraBag) {

                if (intent.hasExtra(extra)) {
                    // extra comes from the literal list above, so this matches for outBizNo. Its
                    // value is stored twice: under "id" and under "outBizNo".
                    if(extra == "outBizNo"){
                        message.put("id",intent.getStringExtra(extra));
                    }
                    message.put(extra, intent.getStringExtra(extra));
                }
            }

            // This is the file the Flutter shared_preferences plugin uses, and its keys carry a
            // "flutter." prefix. The Dart side therefore reads this entry as "notification.data".
            SharedPreferences preferences = getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE);
            String notificationData = preferences.getString("flutter.notification.data", "");

            List<String> messageList = new LinkedList<>();
            // An empty or absent value means no queue yet. Otherwise the stored text must be a
            // JSON array of strings; a parse error jumps to the catch and leaves the queue
            // unchanged.
            if (!notificationData.isEmpty()) {
                messageList = JSON.parseArray(notificationData, String.class);
            }

            final String result = JSON.toJSONString(message);
            // Each entry is a JSON object encoded as a string, so the stored value is
            // double-encoded. Example: a medication intent with outBizNo "A1" stores
            // ["{\"id\":\"A1\",\"outBizNo\":\"A1\",\"type\":\"medication\"}"], with key order as
            // fastjson writes it.
            messageList.add(result);
            String data = JSON.toJSONString(messageList);

            Log.d("MainActivity", result);

            // commit writes synchronously, so the updated queue is saved before this method
            // returns.
            SharedPreferences.Editor editor = preferences.edit();
            //保存数据
            editor.putString("flutter.notification.data", data);
            //调用commit提交保存
            editor.commit();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }
}
