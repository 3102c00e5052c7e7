package com.elvovia.ad;

// Creates an AdHandle from a string.
interface AdHandleFactory {
    /**
     * Builds one handle from the given payload string; the accepted format is up to each
     * implementation.
     */
    AdHandle create(String payload);
}
