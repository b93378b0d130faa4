package com.norlavik.service;

/**
 * The debug switch of the library. Each process (app and :remote service) holds its own copy: the
 * client sets it in IndoorsFactory.createInstance, the service from the bind Intent's "debug" extra.
 */
public final class DebugLogger {

    private static volatile boolean enabled;

    private DebugLogger() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        DebugLogger.enabled = enabled;
    }

    public static void setDebug(boolean debug) {
        setEnabled(debug);
    }
}
