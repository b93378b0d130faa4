package com.norlavik.util;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one instance per group of equal objects. The stored objects may change after insertion
 * only in ways that keep their equals and hashCode.
 */
public class Canonicalizer<T> extends AbstractSet<T> {

    private final Map<T, T> instances = new HashMap<T, T>();

    /**
     * Returns the stored instance equal to candidate. When there is none, candidate is stored and
     * null is returned, so the caller goes on with its own instance.
     */
    public T find(T candidate) {
        T stored = instances.get(candidate);
        if (stored == null) {
            instances.put(candidate, candidate);
        }
        return stored;
    }

    @Override
    public Iterator<T> iterator() {
        return instances.keySet().iterator();
    }

    @Override
    public int size() {
        return instances.size();
    }
}
