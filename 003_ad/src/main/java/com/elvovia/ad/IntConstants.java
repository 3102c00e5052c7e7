/*
 * Two int constants, 1 and 2, plus a private array holding both.
 */
package com.elvovia.ad;

// Int の定数を定義する
final class IntConstants {
    public static final int FIRST = 1;
    public static final int SECOND = 2;
    private static final int[] VALUES = {FIRST, SECOND};
}
