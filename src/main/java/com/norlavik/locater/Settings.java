package com.norlavik.locater;

import java.io.Serializable;

/**
 * Marks the serializable settings of a locater and of its scoring strategy.
 */
public interface Settings extends Serializable {
}
