package com.elvovia.ad;

/**
 * A storage step's result, with no value: success, or failure with its error.
 */
final class StorageResult extends Result<Void> {
    private StorageResult(boolean success, AdErrorType error) {
        super(success, error, null);
    }

    static StorageResult success() {
        return new StorageResult(true, null);
    }

    static StorageResult failure(AdErrorType error) {
        return new StorageResult(false, error);
    }
}
