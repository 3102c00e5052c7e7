package com.elvovia.ad;

/**
 * Fetches a resource or posts a body over HTTP.
 */
interface HttpClient {
    Payload post(String url, String body);
    Payload fetch(String url);
}
