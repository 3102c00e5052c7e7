/*
 * Parses JSON text into an ad response, one ad or media settings.
 */
package com.elvovia.ad;

import org.json.JSONException;

interface ResponseParser {
    AdResponse parseAdResponse(String json) throws JSONException;

    AdData parseAd(String json) throws JSONException;

    MediaConfig parseSettings(String json) throws JSONException;
}
