/*
 * Single no-argument callback, onReady, for signalling readiness.
 */
package com.elvovia.ad;

interface ReadyListener {
    void onReady();
}
