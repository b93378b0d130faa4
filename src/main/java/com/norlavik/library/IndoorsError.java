package com.norlavik.library;

/**
 * Receives errors reported by the library.
 */
public interface IndoorsError {

    void onError(IndoorsException error);
}
