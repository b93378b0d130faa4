package com.norlavik.scan;

/**
 * Called by WifiService.notifyChanged after a listener is added or removed.
 */
public abstract interface ServiceChangeListener{
  public abstract void onChanged();
}
