/*
 * Turns response strings into a payload, a single ad, a config or a selection entry; each method
 * may throw JSONException.
 */
package com.elvovia.ad;

import org.json.JSONException;

interface ResponseParser {
    AdPayload parsePayload(final String payload) throws JSONException;

    Ad parseItem(final String payload) throws JSONException;

    ConfigResponse parseConfig(final String payload) throws JSONException;

    AdSelection parseEntry(final String responseString) throws JSONException;
}
