/*
 * AdResult with no value: success carries a null error code, failure the given one, and the value
 * is always null.
 */
package com.elvovia.ad;

final class VoidResult extends AdResult<Void> {
    private VoidResult(boolean succeeded, FiveAdListener.ErrorCode errorCode) {
        super(succeeded, errorCode, null);
    }

    public static VoidResult success() {
        return new VoidResult(true, null);
    }

    public static VoidResult failure(FiveAdListener.ErrorCode errorCode) {
        return new VoidResult(false, errorCode);
    }
}
