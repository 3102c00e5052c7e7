/*
 * Single no-argument report method; factories create one per tag.
 */
package com.elvovia.ad;

interface Reporter {
    void report();
}
