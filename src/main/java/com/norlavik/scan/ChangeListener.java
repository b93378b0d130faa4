/*
 * Callback that ProducerRegistry runs when its set of distinct device names changes.
 */
package com.norlavik.scan;

public interface ChangeListener {
    public void onChanged();
}
