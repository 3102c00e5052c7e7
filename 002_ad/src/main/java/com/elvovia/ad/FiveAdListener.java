/*
 * Callback contract for ad events, plus the error codes they carry with a numeric mapping.
 */
package com.elvovia.ad;

public interface FiveAdListener {

    /**
     * Codes map to 1 through 11 in declaration order, and get turns those numbers back into the
     * same constants.
     */
    enum ErrorCode {
        NETWORK_ERROR,
        NO_CACHED_AD,
        NO_FILL,
        BAD_APP_ID,
        STORAGE_ERROR,
        INTERNAL_ERROR,
        UNSUPPORTED_OS_VERSION,
        INVALID_STATE,
        BAD_SLOT_ID,
        SUPPRESSED,
        CONTENT_UNAVAILABLE,
        ;

        /**
         * Each declared constant has its own case, so the 0 default is not reached by any of them.
         */
        public final int
        toInt() {
            switch (this) {
                case NETWORK_ERROR: return 1;
                case NO_CACHED_AD: return 2;
                case NO_FILL: return 3;
                case BAD_APP_ID: return 4;
                case STORAGE_ERROR: return 5;
                case INTERNAL_ERROR: return 6;
                case UNSUPPORTED_OS_VERSION: return 7;
                case INVALID_STATE: return 8;
                case BAD_SLOT_ID: return 9;
                case SUPPRESSED: return 10;
                case CONTENT_UNAVAILABLE: return 11;
                default: return 0;
            }
        }

        /**
         * An instance method, so it is called on an existing constant. Unknown numbers such as 0
         * or 12 become INTERNAL_ERROR rather than null.
         */
        public final ErrorCode
        get(int from) {
            switch (from) {
                case 1: return NETWORK_ERROR;
                case 2: return NO_CACHED_AD;
                case 3: return NO_FILL;
                case 4: return BAD_APP_ID;
                case 5: return STORAGE_ERROR;
                case 6: return INTERNAL_ERROR;
                case 7: return UNSUPPORTED_OS_VERSION;
                case 8: return INVALID_STATE;
                case 9: return BAD_SLOT_ID;
                case 10: return SUPPRESSED;
                case 11: return CONTENT_UNAVAILABLE;
                default: return INTERNAL_ERROR;
            }
        }
    }

    /**
     * Called when an ad associated with {@link FiveAdInterface} is successfully loaded.
     */
    public void onFiveAdLoad(FiveAdInterface ad);
    /**
     * Called when an error occured for an ad associated with {@link FiveAdInterface}.
     */
    public void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode);

    public void onFiveAdClick(FiveAdInterface ad);

    public void onFiveAdClose(FiveAdInterface ad);

    public void onFiveAdStart(FiveAdInterface ad);

    public void onFiveAdPause(FiveAdInterface ad);

    public void onFiveAdResume(FiveAdInterface ad);

    public void onFiveAdViewThrough(FiveAdInterface ad);

    public void onFiveAdReplay(FiveAdInterface ad);
}
