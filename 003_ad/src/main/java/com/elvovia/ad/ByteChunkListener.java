/*
 * Receives a slice of a byte array, with its absolute position in the data and a flag.
 */
package com.elvovia.ad;

interface ByteChunkListener {

    void onChunk(byte[] array, int arrayOffset, int length, int absPos, boolean realTime);
}
