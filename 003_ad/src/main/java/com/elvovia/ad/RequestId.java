/*
 * Builds a per-request nonce and derives a signature from it once, caching it under a lock for
 * later calls.
 */
package com.elvovia.ad;

final class RequestId {
    private final String nonce;
    private final Object lock = new Object();
    private String signature = null;

    RequestId(String nonce) {
        this.nonce = nonce;
    }

    RequestId(String loggingPrefix, String appId) {
        // The last part is a random int from 0 to 999999.
        nonce = loggingPrefix + "-" + appId + "-" + System.currentTimeMillis() + "-" + (int)(Math.random() * 1000.0 * 1000.0);
    }

    final String computeSignature(RequestKey requestKey) {
        synchronized (lock) {
            // Only the first call hashes; later calls return the cached value even for a different
            // requestKey. If hashing yields null, a fixed constant string is cached.
            if (this.signature == null) {
                String sha256 = AdConfigUtils.sha256Base64(requestKey.name + "-" + this.nonce);
                this.signature = sha256 == null ? "00000000000000000000000000000000000000000000000" : sha256;
            }
        }

        return this.signature;
    }
}
