/*
 * Sorts failures into fine-grained internal kinds, each carrying a distinct internal number, the
 * coarser listener ErrorCode it is reported as, and a recoverable flag. Many kinds share one
 * ErrorCode, INTERNAL_ERROR most of all, so the internal kind keeps detail that the listener code
 * loses. Callers pick a constant and read the listener code through the static getErrorCode.
 */
package com.elvovia.ad;

/**
 * FiveAdListener.ErrorCode を細かく分類したもの。
 */
enum AdErrorType {
    ASSERTION_ERROR(1, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),

    BAD_APP_ID(2, FiveAdListener.ErrorCode.BAD_APP_ID, false),
    /**
     * Returned by AdAvailabilityChecker.validateRequest when no config entry has both the slot
     * name and the requested format.
     */
    BAD_SLOT_ID(3, FiveAdListener.ErrorCode.BAD_SLOT_ID, false),

    CONTENT_UNAVAILABLE(4, FiveAdListener.ErrorCode.CONTENT_UNAVAILABLE, false),

    // This cannot be resolved by retrying.
    EMPTY(5, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),

    /**
     * Returned by validateRequest when the config is null; it is reported to the listener as
     * NO_CACHED_AD.
     */
    EMPTY_MEDIA_CONFIG(6, FiveAdListener.ErrorCode.NO_CACHED_AD, false),

    HTML_CONTENT_ERROR(7, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    INITIALIZATION_ERROR_GENERAL(8, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    INITIALIZATION_ERROR_PLAY_SERVICE_VERSION(9, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    INITIALIZATION_ERROR_WEBVIEW(10, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    INVALID_STATE(11, FiveAdListener.ErrorCode.INVALID_STATE, false),

    /**
     * Only six constants set recoverable to true: this one, NETWORK_CLIENT_ERROR, both
     * STORAGE_ERROR kinds besides it, and MOVIE_FILE_PARSE_ERROR.
     */
    MOVIE_PLAYER_ERROR(12, FiveAdListener.ErrorCode.INTERNAL_ERROR, true),

    MOVIE_PLAYER_ERROR_CONTENT_PLAYER(13, FiveAdListener.ErrorCode.NETWORK_ERROR, false),

    NETWORK_CLIENT_ERROR(14, FiveAdListener.ErrorCode.INTERNAL_ERROR, true),
    NETWORK_CONNECTION_ERROR(15, FiveAdListener.ErrorCode.NETWORK_ERROR, false),
    NETWORK_RESPONSE_ERROR(16, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    NETWORK_SERVER_ERROR(17, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),

    NO_CACHED_AD(18, FiveAdListener.ErrorCode.NO_CACHED_AD, false),
    NO_FILL(19, FiveAdListener.ErrorCode.NO_FILL, false),

    STORAGE_BROKEN_FILE_ERROR(20, FiveAdListener.ErrorCode.INTERNAL_ERROR, true),
    STORAGE_ERROR(21, FiveAdListener.ErrorCode.STORAGE_ERROR, true),
    /**
     * validateRequest returns this when a random draw in [0, 1) falls below the matching entry's
     * weight, so a weight of 0.25 suppresses about a quarter of requests.
     */
    SUPPRESSED(22, FiveAdListener.ErrorCode.SUPPRESSED, false),

    UNSUPPORTED_OS_VERSION(23, FiveAdListener.ErrorCode.UNSUPPORTED_OS_VERSION, false),
    WEBVIEW_INVALID_REQUEST(24, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    WEBVIEW_INVALID_RESPONSE(25, FiveAdListener.ErrorCode.INTERNAL_ERROR, false),

    MOVIE_FILE_PARSE_ERROR(26, FiveAdListener.ErrorCode.INTERNAL_ERROR, true),
    NETWORK_INTERRUPTED_ERROR(27, FiveAdListener.ErrorCode.NETWORK_ERROR, false),
    STORAGE_FILE_NOT_FOUND_ERROR(28, FiveAdListener.ErrorCode.STORAGE_ERROR, true),

    NO_SELECTABLE_CACHED_AD(29, FiveAdListener.ErrorCode.NO_CACHED_AD, false),

    SELECTED_CACHED_AD_NOT_FOUND(30, FiveAdListener.ErrorCode.NO_CACHED_AD, false),

    NO_CACHED_AD_IN_AD_CHECK_TIME(31, FiveAdListener.ErrorCode.NO_CACHED_AD, false),
    EMPTY_MEDIA_CONFIG_IN_AD_CHECK_TIME(32, FiveAdListener.ErrorCode.NO_CACHED_AD, false);


    private final FiveAdListener.ErrorCode errorCode;
    // int code stands for internal code.
    final int code;
    final boolean recoverable;

    AdErrorType(final int code, final FiveAdListener.ErrorCode errorCode, final boolean recoverable) {
        this.code = code;
        this.errorCode = errorCode;
        this.recoverable = recoverable;
    }

    /**
     * Reads the private errorCode field; passing null throws NullPointerException.
     */
    public static FiveAdListener.ErrorCode getErrorCode(final AdErrorType t) {
        return t.errorCode;
    }
}
