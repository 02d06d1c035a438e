/*
 * Subclasses MeizuPushReceiver unchanged, so the SDK receiver handles every broadcast.
 */
package com.bririvo.plugins.umeng;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MfrMzMessageReceiver extends MeizuPushReceiver {

}
