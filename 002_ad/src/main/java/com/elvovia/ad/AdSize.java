/*
 * Holds an ad's pixel width and height and classifies the pair as one of eight fixed sizes or
 * FREE_SIZE. fromSizeType rebuilds the width and height from a fixed size's enum name.
 */
package com.elvovia.ad;

final class AdSize {

    // Specification of size
    int width, height;

    SizeType sizeType;

    /**
     * A square size counts as both portrait and landscape.
     */
    final boolean isPortrait() {
        return this.width <= this.height;
    }

    final boolean isLandscape() {
        return this.width >= this.height;
    }

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Only exact matches map to a fixed type; for example 320x180 is W320_H180, while 321x180
        // is FREE_SIZE.
        this.sizeType = width == 320 && height == 180 ?
                SizeType.W320_H180 : width == 640 && height == 360 ?
                SizeType.W640_H360 : width == 300 && height == 250 ?
                SizeType.W300_H250 : width == 600 && height == 500 ?
                SizeType.W600_H500 : width == 180 && height == 320 ?
                SizeType.W180_H320 : width == 360 && height == 640 ?
                SizeType.W360_H640 : width == 250 && height == 300 ?
                SizeType.W250_H300 : width == 500 && height == 600 ?
                SizeType.W500_H600 : SizeType.FREE_SIZE;
    }

    static AdSize fromSizeType(SizeType sizeType) {
        if (sizeType == SizeType.FREE_SIZE) {
            throw new IllegalArgumentException("Require non-FREE_SIZE");
        }
        try {
            // Parses the name: W320_H180 splits on the underscore into W320 and H180, and dropping
            // the first letter gives 320 and 180.
            int w = Integer.parseInt(sizeType.toString().split("_")[0].substring(1));
            int h = Integer.parseInt(sizeType.toString().split("_")[1].substring(1));
            return new AdSize(w, h);
        } catch (Throwable t) {
            throw new IllegalArgumentException("Unexpected SizeType");
        }
    }

    enum SizeType {
        W320_H180,
        W640_H360,
        W300_H250,
        W600_H500,
        W180_H320,
        W360_H640,
        W250_H300,
        W500_H600,
        FREE_SIZE, // For free size
    }

}
