/*
 * Pair of start and end values, both fixed at construction; nothing here checks that start is at
 * most end.
 */
package com.elvovia.ad;

final class Span {
    final long start;
    final long end;

    Span(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
