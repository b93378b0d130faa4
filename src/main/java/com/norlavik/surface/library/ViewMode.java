/*
 * Fixed set of four view modes; declaration order gives ordinals 0 to 3.
 */
package com.norlavik.surface.library;

public enum ViewMode {
    NONE,
    LOCK_ON_ME,
    OVERVIEW,
    DEBUG;
}
