package com.norlavik.service;

import android.os.Build;

/**
 * Names of this device and its user as the service reports them.
 */
public final class AuthHelper {

    /**
     * Platform part of the device names, as in "pc:tl_wn722n".
     */
    private static final String platform = "android";

    private AuthHelper() {
    }

    /**
     * The device the live statistics are recorded with; it is looked up under the same name the
     * scan packets carry as their source.
     */
    public static String getDeviceName() {
        return platform + ":" + Build.MODEL;
    }

    /**
     * The source written into every scan packet of this device, the same name as
     * {@link #getDeviceName()}.
     */
    public static String getSourceName() {
        return getDeviceName();
    }

    /**
     * The user name a client sent, null while none was sent.
     */
    public static String getUserName() {
        return Worker.userName;
    }
}
