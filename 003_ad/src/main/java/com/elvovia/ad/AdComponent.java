package com.elvovia.ad;

/**
 * Told when a cached resource of an ad it uses can't be read or loaded.
 */
interface AdComponent {
    void onInaccessibleResource(ResourceSession session, CacheEntry entry, AdErrorType errorType);
}
