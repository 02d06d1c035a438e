/*
 * Receives push-notification clicks through Umeng's UmengNotifyClickActivity and hands them to the
 * Flutter app. onMessage reads the "body" extra, a JSON object, and takes its "extra" string. It
 * appends that string to the same FlutterSharedPreferences queue that MainActivity fills, then
 * starts MainActivity. MainActivity is started whether or not a body was present or parsing
 * succeeded.
 */
package com.bririvo.sugrq.ilog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.bririvo.sugrq.R;
import com.umeng.message.UmengNotifyClickActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MipushTestActivity extends UmengNotifyClickActivity {
    private static String logTag = "com.bririvo.sugrq.ilog.MipushTestActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mipush);
    }


    @Override
    public void onMessage(Intent intent) {
        if (intent == null) {
            this.finish();
        }
        super.onMessage(intent);
        // The intent is built before parsing, so the closing startActivity runs even when parsing
        // throws.
        Intent i = new Intent(this, MainActivity.class);

        try {
            //获取消息，通过友盟sdk，获取到的是json形式的string

            String body = intent.getStringExtra("body");
            if (body != null) {

                Log.i(logTag,body);

                //将string变为map
                Map<String, String> msg = JSON.parseObject(body, new TypeReference<Map<String, String>>() {});
                //将消息存入sharedPreference中的flutter.notification.data中

                SharedPreferences preferences = getSharedPreferences(
                        "FlutterSharedPreferences", Context.MODE_PRIVATE);
                String notificationData = preferences.getString("flutter.notification.data", "");

                List<String> messageList = new LinkedList<>();
                if (!notificationData.isEmpty()) {
                    messageList = JSON.parseArray(notificationData, String.class);
                }
                // The entry is stored as the "extra" text itself, not rebuilt like MainActivity's
                // map. A body without "extra" appends null, which is saved as JSON null in the
                // array.
                final String extra = msg.get("extra");
                messageList.add(extra);
                String data = JSON.toJSONString(messageList);
                SharedPreferences.Editor editor = preferences.edit();
                //保存数据
                editor.putString("flutter.notification.data", data);
                //调用commit提交保存
                editor.commit();

                Log.i(logTag,data);


            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }

        startActivity(i);

    }

}
