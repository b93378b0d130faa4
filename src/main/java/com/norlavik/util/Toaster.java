/*
 * Singleton front for user-visible messages. When a ToastSink is set, toast forwards the text,
 * level and callback to it, replacing a null callback with a no-op. When no sink is set, it only
 * logs the text at info level and does not run the callback.
 */
package com.norlavik.util;

import org.slf4j.Logger;

public enum Toaster {
    INSTANCE;

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(
            new Object() {
            }.getClass().getEnclosingClass());

    private static final Runnable NO_OP = new Runnable() {
        @Override
        public final void run() {
        }
    };

    public enum ToastLevel {
        ERROR,
        WARNING,
        INFO,
        NONE
    }

    private ToastSink sink;

    public synchronized void toast(String text, ToastLevel level, Runnable callback) {
        if (callback == null) {
            callback = NO_OP;
        }
        if (sink != null) {
            sink.show(text, level, callback);
        } else {
            log.info("Swallowed Toast: {}", text);
        }
    }
}
