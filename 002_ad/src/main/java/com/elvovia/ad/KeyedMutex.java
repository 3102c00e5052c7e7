package com.elvovia.ad;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

// AdAssetLoader implementations use KeyedMutex to make sure the key doesn't
// process more than one job.
final class KeyedMutex {
    /**
     * Maps each key to the number of callers currently using it. Access is guarded by
     * synchronising on this map.
     */
    private final HashMap<String, AtomicInteger> locks;

    public KeyedMutex() {
        locks = new HashMap<String, AtomicInteger>();
    }

    public void runExclusive(String key, Runnable runnable) {
        final AtomicInteger lock;
        synchronized (locks) {
            if (locks.containsKey(key)) {
                lock = locks.get(key);
                lock.incrementAndGet();
            }
            else {
                // Store a non-null value anyway.
                lock = new AtomicInteger(1);
                locks.put(key, lock);
            }
        }
        // The per-key lock is held outside the map's monitor, so tasks for different keys run in
        // parallel.
        synchronized (lock) {
            runnable.run();
        }
        synchronized (locks) {
            // The last caller out removes the entry, so the map only holds keys that are in use.
            if (lock.decrementAndGet() == 0) {
                locks.remove(key);
            }
        }
    }
}
