/*
 * Groups the storage, the session registry and the assets object, and offers a helper that finds
 * cached files no entry still uses.
 */
package com.elvovia.ad;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

// ストレージ関連のコンポーネントをまとめて保持する
final class StorageContext {

    final AdCacheStore storage;
    final SessionRegistry fileHelper;
    final AdAssets scheduler;

    StorageContext(AdCacheStore storage, SessionRegistry fileHelper, AdAssets scheduler) {
        this.storage = storage;
        this.fileHelper = fileHelper;
        this.scheduler = scheduler;
    }

    /**
     * Compares exact strings, so entries' contentType must use the same absolute path form as
     * filePaths; duplicates collapse and order is not kept.
     */
    static Collection<String> filterUnused(Collection<String> filePaths, Collection<CacheEntry> cacheEntries) {
        // 使われているファイルをリストアップ
        final Set<String> usedFilePaths = new HashSet<>();
        for (final CacheEntry cacheEntry : cacheEntries) {
            usedFilePaths.add(cacheEntry.contentType);
        }
        // 未使用ファイルのリストを作成する
        final Set<String> retval = new HashSet<>();
        for (final String filePath : filePaths) {
            if (usedFilePaths.contains(filePath)) {
                continue;
            }
            retval.add(filePath);
        }
        return retval;
    }

}
