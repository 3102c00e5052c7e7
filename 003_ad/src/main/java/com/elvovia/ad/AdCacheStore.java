package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;

/**
 * 広告ファイルのキャッシュおよび広告情報の永続化に関するインターフェース
 */
interface AdCacheStore {
    // mediaIdsの一覧を取得する
    Result<String> listMediaIds();

    // slotIdsの一覧を取得する
    Result<String> listSlotIds();

    // 広告IDの一覧を取得する
    Result<String> listAdIds();

    // 保存されている広告データを全て返す
    Result<AdPayload> listAds();

    // 保存されている全ての広告を削除する
    StorageResult clearAll();

    // 保存されている1広告を削除する
    void removeAd(ResourceSession rs);

    // 保存されているファイルの一覧を取得する
    Collection<String> listFilePaths();

    // ファイルを削除する
    void deleteFile(String filePath);

    // 保存されている広告のうち掲載終了したものを削除する
    StorageResult clearExpired();

    // Adをキャッシュに保存する
    StorageResult saveAd(Ad ad);

    // AdSettingsをキャッシュに保存する
    StorageResult saveAdInfo(@NonNull SoundSettings adSettings);

    // AdSlotConfigをキャッシュに保存する
    StorageResult saveMediaConfig(ConfigResponse mediaConfig);

    // MediaUserAttributeをキャッシュに保存する
    StorageResult saveMediaUserAttributes(List<FiveAd.MediaUserAttribute> mediaUserAttributes);

    // MediaUserAttributeをキャッシュから読み込む
    Result<List<FiveAd.MediaUserAttribute>> loadMediaUserAttributes();

    // CacheEntryのファイル名を取得する
    String getFilePath(CacheEntry cacheEntry);

    // CacheEntryのファイルへの出力ストリームを開く
    Result<FileOutputStream> openOutputStream(CacheEntry cacheEntry);

    // CacheEntryのファイルの入力ストリームを開く
    Result<FileInputStream> openInputStream(CacheEntry cacheEntry);

    // CacheEntryのファイルを更新する
    StorageResult touchFile(CacheEntry cacheEntry);

    // 広告掲載終了のタイムスタンプを保存する
    StorageResult saveExpiry(CacheStore2 expiry);

    // CacheEntryのファイルを読んで、その状態をエントリに設定する
    StorageResult readIntoEntry(CacheEntry entry);
}
