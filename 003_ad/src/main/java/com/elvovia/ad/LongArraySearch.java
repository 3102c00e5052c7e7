/*
 * Binary search over an ascending long array. It returns the index of the last element not greater
 * than x, or -1 when the array is empty or x is below the first element.
 */
package com.elvovia.ad;

final class LongArraySearch {
    static int findIndex(long[] array, long x) {
        int len = array.length;
        if (len == 0) {
            return -1;
        }
        if (x < array[0]) {
            return -1;
        }
        // Handling x at or above the last element here keeps m + 1 inside the array in the loop.
        if (array[len - 1] <= x) {
            return len - 1;
        }
        int p = 0;  // inclusive.
        int q = len;  // exclusive.
        int m = q / 2;
        // Example: for [10, 20, 30] and x = 25, m starts at 1, and 20 <= 25 < 30, so 1 is
        // returned.
        while (!(array[m] <= x && x < array[m + 1])) {
            if (x < array[m]) {
                // array[p] <= x < array[m]
                q = m;
                m = p + (q - p) / 2;
            } else {
                // array[m] <= x
                p = m;
                m = p + (q - p) / 2;
            }
        }
        return m;
    }
}
