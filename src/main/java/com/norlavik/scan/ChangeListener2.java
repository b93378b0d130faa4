package com.norlavik.scan;

/**
 * Called by WifiService.notifyChanged after a listener is added or removed.
 */
public abstract interface ChangeListener2{
  public abstract void onChanged();
}
