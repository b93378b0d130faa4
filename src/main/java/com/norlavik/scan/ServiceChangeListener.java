/*
 * Callback that WifiService invokes whenever its listeners are added or removed.
 */
package com.norlavik.scan;

public interface ServiceChangeListener {
  public abstract void onChanged();
}
