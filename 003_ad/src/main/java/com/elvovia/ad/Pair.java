/*
 * Immutable pairing of an Ad with its AdStatus.
 */
package com.elvovia.ad;

final class Pair{
    final Ad key;
    final AdStatus value;
    Pair(Ad key, AdStatus value){
        this.key = key;
        this.value = value;
    }
}
