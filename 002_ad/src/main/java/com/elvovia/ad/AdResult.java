/*
 * Carries either a success value or a failure error code. The factories set succeeded with a null
 * error code, or an error code with a null value, and the fields stay package-mutable after
 * construction.
 */
package com.elvovia.ad;

class AdResult<T> {
    public static <T> AdResult<T> success(T value) {
        return new AdResult<>(true, null, value);
    }

    public static <T> AdResult<T> failure(FiveAdListener.ErrorCode errorCode) {
        return new AdResult<>(false, errorCode, null);
    }

    protected AdResult() {}

    protected AdResult(boolean succeeded, FiveAdListener.ErrorCode errorCode, T value) {
        this.succeeded = succeeded;
        this.errorCode = errorCode;
        this.value = value;
    }

    boolean succeeded;
    FiveAdListener.ErrorCode errorCode;
    T value;
}
