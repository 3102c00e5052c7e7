/*
 * Success or failure outcome; FileChunkReader.preload reports through it.
 */
package com.elvovia.ad;

interface LoadCallback {
    void onSuccess();
    void onFailure();
}
