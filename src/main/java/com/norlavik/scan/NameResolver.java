/*
 * Maps a device address to a name, or returns null when it cannot; ProducerRegistry tries its
 * resolvers in order.
 */
package com.norlavik.scan;

public interface NameResolver {
    public String resolve(String address);
}
