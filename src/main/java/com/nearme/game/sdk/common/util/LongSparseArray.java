package com.nearme.game.sdk.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by long keys, safe across the executor's threads and the main thread.
 */
public class LongSparseArray<E> {
    private final Map<Long, E> values = new HashMap<Long, E>();

    public synchronized void put(long key, E value) {
        values.put(key, value);
    }

    /**
     * @return the value of the key, which is removed, or null.
     */
    public synchronized E remove(long key) {
        return values.remove(key);
    }

    public synchronized void clear() {
        values.clear();
    }
}
