/*
 * Fetches an ad response for a slot, optionally with bid data.
 */
package com.elvovia.ad;

interface AdProvider {

    HttpResponse getAd(String slotId);

    HttpResponse getAdForSlot(String slotId, String bidDataString);

}
