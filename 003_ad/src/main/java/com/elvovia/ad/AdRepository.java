package com.elvovia.ad;

/**
 * Loads one cache entry, from its file and then from the network, until at least maxBytes of it
 * are there or it is complete.
 */
interface AdRepository {
    StorageResult load(CacheEntry entry, int maxBytes);
}
