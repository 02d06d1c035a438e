/*
 * Subclasses the agoo Meizu push receiver without adding any behaviour.
 */
package com.bririvo.sugrq.ilog;

import org.android.agoo.mezu.MeizuPushReceiver;

public class SugrQMeizuPushReceiver extends MeizuPushReceiver {
}
