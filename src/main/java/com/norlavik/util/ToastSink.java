/*
 * Shows a toast text at a given level; Toaster always passes it a non-null callback.
 */
package com.norlavik.util;

public interface ToastSink {
    public void show(String text, Toaster.ToastLevel level, Runnable callback);
}
