/*
 * Receives notification clicks through the Umeng click activity and reads the JSON message body.
 * It appends the body's extra field to the same flutter.notification.data queue that MainActivity
 * fills, then opens MainActivity. The queue is a JSON array of strings in FlutterSharedPreferences
 * and is rewritten whole on each message.
 */
package com.bririvo.sugrq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.umeng.message.UmengNotifyClickActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MipushTestActivity extends UmengNotifyClickActivity {
  private static String TAG = MipushTestActivity.class.getName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mipush);
  }

  @Override
  public void onMessage(Intent intent) {
    if (intent == null) {
      finish();
    }
    super.onMessage(intent);

    Intent mainIntent = new Intent(this, MainActivity.class);
    try {
      String msg = intent.getStringExtra("body");
      if(msg != null){
        Log.i(TAG, msg);

        // The body is parsed as a flat string map. Only its extra entry is queued, as the raw
        // string, so the Flutter side receives whatever extra holds.
        Map<String, String> pushMap = JSONObject.parseObject(msg, new TypeReference<Map<String, String>>(){});
        SharedPreferences sharedPreferences = this.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        String store_push = sharedPreferences.getString("flutter.notification.data", "");
        List<String> push_list = new LinkedList<>();
        if(!store_push.isEmpty()){
          push_list = JSON.parseArray(store_push, String.class);
        }
        push_list.add(pushMap.get("extra"));
        String stor_push_msg = JSON.toJSONString(push_list);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 用putString的方法保存数据
        editor.putString("flutter.notification.data", stor_push_msg);
        // 提交当前数据
        editor.commit();
        Log.i(TAG, stor_push_msg);
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    // MainActivity is started after the try, so it opens even when the body is missing or fails to
    // parse.
    startActivity(mainIntent);
  }


}
