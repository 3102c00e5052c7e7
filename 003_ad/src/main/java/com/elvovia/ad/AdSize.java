/*
 * Keeps an ad's pixel dimensions and sorts them into one of eight fixed size types, or FREE_SIZE
 * for any other pair. The constructor picks the type from the exact width and height, and
 * fromSizeType goes the other way by reading the numbers out of the type's name.
 */
package com.elvovia.ad;

final class AdSize {
    enum SizeType {
        W320_H180,
        W640_H360,
        W300_H250,
        W600_H500,
        W180_H320,
        W360_H640,
        W250_H300,
        W500_H600,
        FREE_SIZE,
        ;
    }

    int width;
    int height;
    SizeType sizeType;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;

        // Only exact pairs match, so 300x250 gives W300_H250 while 301x250 or 250x250 gives
        // FREE_SIZE.
        this.sizeType =
            width==320 && height==180 ? SizeType.W320_H180 :
            width==640 && height==360 ? SizeType.W640_H360 :
            width==300 && height==250 ? SizeType.W300_H250 :
            width==600 && height==500 ? SizeType.W600_H500 :
            width==180 && height==320 ? SizeType.W180_H320 :
            width==360 && height==640 ? SizeType.W360_H640 :
            width==250 && height==300 ? SizeType.W250_H300 :
            width==500 && height==600 ? SizeType.W500_H600 :
                    SizeType.FREE_SIZE;
    }

    static AdSize fromSizeType(SizeType sizeType) {
        // FREE_SIZE is rejected up front because its name holds no width or height to parse.
        if (sizeType == SizeType.FREE_SIZE) {
            throw new IllegalArgumentException("Require non-FREE_SIZE");
        }
        try {
            // Names look like W320_H180: width and height follow the leading letter of each part.
            int width = Integer.parseInt(sizeType.toString().split("_")[0].substring(1));
            int height = Integer.parseInt(sizeType.toString().split("_")[1].substring(1));
            return new AdSize(width, height);
        } catch (Throwable e) {
            throw new IllegalArgumentException("Unexpected SizeType");
        }
    }
}
