/*
 * Sets up the push SDK in two steps. preInit pre-initialises the common SDK and configures the
 * ACCS client. init then starts push, installs handlers that only log, and registers the
 * brand-specific push channel, but only in the main process. In the main process preInit skips
 * init, which MethodCallHandlerImpl.register calls later; in any other process preInit calls init
 * itself. Credentials come from PushConstants.
 */
package com.bririvo.plugins.umeng;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.taobao.accs.ACCSClient;
import com.taobao.accs.AccsClientConfig;
import com.taobao.agoo.TaobaoRegister;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import io.flutter.Log;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class PushHelper {
    private static final String TAG = "PushHelper";

    public static void init(Context context) {
        /**
         * 初始化common库
         * 参数1:上下文
         * 参数2:Appkey
         * 参数3:Channel
         * 参数4:设备类型，UMConfigure.DEVICE_TYPE_PHONE为手机
         * 参数5:Push推送业务的secret
         */
        UMConfigure.init(context, PushConstants.APP_KEY, "",
                UMConfigure.DEVICE_TYPE_PHONE, PushConstants.MESSAGE_SECRET);

        //获取消息推送代理示例
        PushAgent mPushAgent = PushAgent.getInstance(context);
        // The same resource package name is set at every PushAgent use in the plugin.
        mPushAgent.setResourcePackageName("com.bririvo.plugins.umeng");

        //启动
        mPushAgent.onAppStart();

        // These logging handlers stay in effect only where init runs without register afterwards,
        // as from preInit in a non-main process, because register installs its own forwarding
        // handlers straight after init.
        pushAdvancedFunction(context);
        mPushAgent.setNotificationPlaySound(0);
        // Non-main processes that reach init skip brand channel registration.
        if (isMainProcess(context)) {
            registerDeviceChannel(context);
        }
    }


    /**
     * 是否在主进程中
     *
     * @param context
     * @return
     */
    public static boolean isMainProcess(Context context) {
        // Delegates the process check to the SDK's utility class.
        return UMUtils.isMainProgress(context);
    }

    /**
     * Failures during ACCS setup are printed and ignored, so the process check and init below
     * still run.
     */
    public static void preInit(Context context) {

        UMConfigure.preInit(context, PushConstants.APP_KEY, PushConstants.CHANNEL);
        try {
            AccsClientConfig.Builder builder = new AccsClientConfig.Builder();
            // The ACCS key is the app key with a umeng: prefix, so a key K becomes umeng:K; the
            // tag set here matches the one passed to setAccsConfigTag.
            builder.setAppKey("umeng:" + PushConstants.APP_KEY);
            builder.setAppSecret(PushConstants.MESSAGE_SECRET);
            builder.setTag("default");
            ACCSClient.init(context, builder.build());
            TaobaoRegister.setAccsConfigTag(context, "default");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The main process defers init to register; any other process initialises straight away.
        if (!isMainProcess(context)) {
            init(context);
        }

    }

    /**
     * 设置角标数量以及消息、通知点击的日志回调
     *
     * @param context
     */
    private static void pushAdvancedFunction(Context context) {
        //获取消息推送代理示例
        PushAgent mPushAgent = PushAgent.getInstance(context);
        // Sets the notification badge count and installs message and click handlers that only log.
        mPushAgent.setResourcePackageName("com.bririvo.plugins.umeng");

        //设置应用角标数字数量
        mPushAgent.setDisplayNotificationNumber(0);
        //设置自定义消息回调监听
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            /**
             * 收到自定义消息
             * @param context
             * @param uMessage
             */
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage uMessage) {
                // Calling super first keeps the SDK's default handling; the override only adds a
                // log line.
                super.dealWithCustomMessage(context, uMessage);
                Log.i(TAG, "custom receiver:" + uMessage.getRaw().toString());
            }

            /**
             * 收到通知
             * @param context
             * @param uMessage
             */
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                super.dealWithNotificationMessage(context, uMessage);
                Log.i(TAG, "notification receiver:" + uMessage.getRaw().toString());
            }
        });

        // Each click override calls super first and then logs the raw payload; nothing from here
        // reaches Dart.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dismissNotification(Context context, UMessage uMessage) {
                super.dismissNotification(context, uMessage);
                Log.i(TAG, "click dismissNotification: " + uMessage.getRaw().toString());
            }

            @Override
            public void launchApp(Context context, UMessage uMessage) {
                super.launchApp(context, uMessage);
                Log.i(TAG, "click launchApp: " + uMessage.getRaw().toString());
            }

            @Override
            public void openActivity(Context context, UMessage uMessage) {
                super.openActivity(context, uMessage);
                Log.i(TAG, "click openActivity: " + uMessage.getRaw().toString());
            }
        };
        //使用自定义的NotificationHandler
        mPushAgent.setNotificationClickHandler(notificationClickHandler);


    }

    /**
     * 注册各个厂商的设备通道
     * @param context
     */
    private static void registerDeviceChannel(Context context) {
        // The brand is upper-cased before matching, so a lowercase brand value matches its
        // upper-case case label; brands with no case fall through to default and register no
        // channel.
        String brand = Build.BRAND;
        Log.d(TAG, "厂商品牌-" + brand);
        switch (brand.toUpperCase()) {
            // This registrar casts context to Application, so this branch needs the application
            // object; the other registrars take any Context.
            case "HUAWEI":
            case "HONOR":
                // 华为、荣耀手机注册华为通道
                HuaWeiRegister.register((Application) context);
                break;
            case "XIAOMI":
            case "REDMI":
                // 小米、Redmi手机注册小米通道
                MiPushRegistar.register(context, PushConstants.MI_ID, PushConstants.MI_KEY);
                break;
            case "MEIZU":
               MeizuRegister.register(context, PushConstants.MEI_ZU_ID, PushConstants.MEI_ZU_KEY);
                break;
            case "OPPO":
                // OPPO手机注册OPPO通道
                OppoRegister.register(context, PushConstants.OPPO_KEY, PushConstants.OPPO_SECRET);
                break;
            case "VIVO":
                // VIVO手机注册VIVO通道
                VivoRegister.register(context);
                break;
            default:
                break;
        }
    }

}
