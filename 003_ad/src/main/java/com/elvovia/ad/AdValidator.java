/*
 * Checks ads before use: expiry of a loaded configuration from its load time, whether a chosen
 * slot and format form a valid request (a null result means valid), and availability at a given
 * time.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

interface AdValidator {

    // 有効期限の検査を行います。
    boolean isExpired(@Nullable final ResourceSession cfg, final long loadedAtMs);

    // 選んだ広告が必要な条件を満たしているか (使用可能な状態か) を検査します。
    // 戻り値が null の場合は、有効なリクエスト扱いです。
    @Nullable AdErrorType validateRequest(String slotId, FiveAdFormat format,
                                          @Nullable ConfigResponse response);

    // 広告が使用可能な状態かを検査します。
    boolean isAvailable(ResourceSession cfg, String slotId, FiveAdFormat format, long now);
}
