package com.elvovia.ad;

/**
 * On success, error is null. On failure, value is null. The no-argument constructor leaves success
 * false with both null.
 */
class Result<T> {
    boolean success;
    AdErrorType error;
    T value;

    protected Result() {}

    protected Result(boolean status, AdErrorType error, T value) {
        this.success = status;
        this.error = error;
        this.value = value;
    }

    static <T> Result<T> success(T value) {
        return new Result<>(true, null, value);
    }

    static <T> Result<T> failure(AdErrorType error) {
        return new Result<>(false, error, null);
    }
}
