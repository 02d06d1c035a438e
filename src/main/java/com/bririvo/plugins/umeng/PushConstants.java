/*
 * Holds the credentials and names PushHelper passes to the SDKs: the common SDK app key and
 * message secret, the channel name, and per-brand ids and keys for the brand push registrars.
 */
package com.bririvo.plugins.umeng;

/**
 * 集成常量
 */
public class PushConstants {

//友盟 信息
    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String APP_MASTER_SECRET = "YOUR_UMENG_APP_MASTER_SECRET";
    public static final String MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";

    /**
     * Used only by preInit; init passes an empty channel instead.
     */
    public static final String CHANNEL = "Umeng";

    // 小米
    public static final String MI_ID = "YOUR_MI_APP_ID";
    public static final String MI_KEY = "YOUR_MI_APP_KEY";

    // 魅族
    public static final String MEI_ZU_ID = "YOUR_MEIZU_APP_ID";
    public static final String MEI_ZU_KEY = "YOUR_MEIZU_APP_KEY";

    // OPPO
    public static final String OPPO_KEY = "YOUR_OPPO_APP_KEY";
    public static final String OPPO_SECRET = "YOUR_OPPO_APP_SECRET";
}
