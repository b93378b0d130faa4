package com.norlavik.localization;

import java.io.Serializable;

/**
 * A filter listed in a locater's options.
 */
public interface CoordinateFilter extends Serializable {
}
