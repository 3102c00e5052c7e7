/*
 * Builds the URL strings the ad code uses: the configuration request, the ad (video) load URL
 * carrying playback state such as shown time, progress and sound, user-attribute parameters, and
 * error reports that carry whatever context is known. It also supplies a base URL and a payload
 * built from a collection of ad ids. Every builder returns a non-null string, and the error
 * builder accepts null for each optional piece of context.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface AdUrlBuilder {

    // 広告設定のリクエストの URL (動画の読み込み URL でない方) を構築するためのメソッドです。
    @NonNull String buildRequestUrl(@NonNull String gameId, @NonNull FiveAdFormat format,
                                    @NonNull List<Pair> slotIds);

    // 広告 (動画) を実際に読み込む URL を構築します。
    @NonNull String buildAdUrl(@NonNull String gameId, @NonNull ResourceSession cfg,
                               @NonNull FiveAdFormat format, @NonNull RequestId requestId,
                               @NonNull String slotId, long shownAt, boolean loaded, int progress,
                               boolean sound, @Nullable Map<String, String> impressionIds);

    // ユーザーのジェンダー、年齢、興味などの情報を伝えるエンドポイントのパラメータを生成します。
    @NonNull String buildUserAttributes(@NonNull List<FiveAd.MediaUserAttribute> attributes);

    // エラーを報告するための URL を生成します。
    // 可能な限り、追加の情報を与えます。
    @NonNull String buildErrorUrl(@Nullable RequestId requestId, @Nullable String slotId,
                                  @NonNull AdErrorType errorType, @Nullable ResourceSession cfg,
                                  @Nullable FiveAdFormat format, @Nullable Long adShownAt,
                                  @Nullable Integer progress, @Nullable Boolean sound);

    /**
     * Never returns null.
     */
    @NonNull String getBaseUrl();

    /**
     * Builds a non-null string from the given ad ids.
     */
    @NonNull String buildPayload(Collection<CcId> adIds);
}
