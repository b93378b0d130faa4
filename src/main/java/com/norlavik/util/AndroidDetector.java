/*
 * Detects once, at first use, whether the code runs on Android by checking that android.os.Build
 * can be loaded, and records the os.name system property.
 */
package com.norlavik.util;

public enum AndroidDetector {
    INSTANCE;

    public final boolean isAndroid = detectAndroid();
    public final String osName = System.getProperty("os.name");

    private static boolean detectAndroid() {
        try {
            Class.forName("android.os.Build");
            return true;
        } catch (ClassNotFoundException e) {
            // ignore
        }
        return false;
    }
}
