/*
 * Returns a static field that tests can set, empty until then; the context is not used.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push SDK: holds the registration id that the push service gave this device.
 */
public class JPushInterface {
    /** Set by the push service (or a test playing it). */
    public static String sRegistrationId = "";

    public static String getRegistrationID(Context context) {
        return sRegistrationId;
    }
}
