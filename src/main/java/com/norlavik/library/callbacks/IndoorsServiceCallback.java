package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsError;

/**
 * Told when the library has connected to the service and the licence has been accepted, or of an
 * error that ends the connection.
 */
public interface IndoorsServiceCallback extends IndoorsError {

    void connected();
}
