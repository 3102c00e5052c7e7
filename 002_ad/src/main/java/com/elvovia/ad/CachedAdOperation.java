/*
 * Describes one pending change to a cached ad that is identified by a CcId: no change, a new
 * next-playable time in milliseconds, or deletion.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * キャッシュ済み広告への操作
 */
final class CachedAdOperation {

    enum OperationType {
        NONE,
        SET_NEXT_PLAYABLE_TIMESTAMP_MS,
        DELETE;

        /**
         * Decodes stored codes 0, 1 and 2 in declaration order. Any other code throws
         * RuntimeException instead of defaulting to NONE.
         */
        static OperationType fromInt(final int i) {
            switch (i) {
                case 0:
                    return OperationType.NONE;
                case 1:
                    return OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS;
                case 2:
                    return OperationType.DELETE;
                default:
                    throw new RuntimeException("unsupported OperationType: " + i);
            }
        }
    }

    @NonNull
    OperationType operationType;
    /**
     * This is the only nullable field, so readers must check it before unboxing.
     */
    @Nullable
    Long nextPlayableTimestampMs;
    @NonNull
    CcId ccId;

    @Override
    public final String toString() {
        return "CachedAdOperation{" +
            "operationType=" + operationType +
            ", nextPlayableTimestampMs=" + nextPlayableTimestampMs +
            ", ccId=" + ccId +
            '}';
    }
}
