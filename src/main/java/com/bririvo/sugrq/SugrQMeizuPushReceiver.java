/*
 * Subclasses MeizuPushReceiver without changes, giving the inherited receiver a class in this
 * app's package.
 */
package com.bririvo.sugrq;

import org.android.agoo.mezu.MeizuPushReceiver;

public class SugrQMeizuPushReceiver extends MeizuPushReceiver {

}
