package com.elvovia.ad;

/**
 * The ad formats an app enables in {@link FiveAdConfig#formats}. The code of each is what the
 * requests send as "af" and what the server's config lists.
 */
public enum FiveAdFormat {
    INTERSTITIAL_LANDSCAPE(1),
    INTERSTITIAL_PORTRAIT(2),
    IN_FEED(3),
    BOUNCE(4),
    W320_H180(5),
    W300_H250(6),
    CUSTOM_LAYOUT(7),
    VIDEO_REWARD(8);

    private final int code;

    FiveAdFormat(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    static FiveAdFormat fromCode(int code) throws Ad.UnknownValueException {
        for (FiveAdFormat format : values()) {
            if (format.code == code) {
                return format;
            }
        }
        throw new Ad.UnknownValueException(FiveAdFormat.class, code);
    }
}
