/*
 * Callback that receives an ImageAdView through onReady.
 */
package com.elvovia.ad;

interface AdEventListener {
    void onReady(ImageAdView view);
}
