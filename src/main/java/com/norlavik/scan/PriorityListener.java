/*
 * Callback for a priority change; Claim calls it on requestPriority and close, and
 * PriorityCallable uses it to wake its waiter.
 */
package com.norlavik.scan;

public interface PriorityListener {
    public void onPriorityChanged();
}
