/*
 * Makes sure an ad's media file or resource file exists in local storage, and downloads it with
 * HTTP GET when the storage reports it missing. Each load runs inside keyedMutex.runExclusive,
 * keyed by the storage file name, so two loads of the same asset run one after the other and never
 * together. The work sits in a local Runnable whose result field is written on every path and read
 * once runExclusive returns, so the caller blocks until the check, download and save are done. The
 * asset's isTotal flag is set only after a fresh download has been saved.
 */
package com.elvovia.ad;

final class AdAssetLoaderImpl implements AdAssetLoader {
    final AdStorage cacheKeys;
    final AdProvider httpClient;
    private final KeyedMutex keyedMutex;

    public AdAssetLoaderImpl(AdStorage cacheKeys, AdProvider httpClient, KeyedMutex keyedMutex) {
        this.cacheKeys = cacheKeys;
        this.httpClient = httpClient;
        this.keyedMutex = keyedMutex;
    }

    // 特定のアセット(動画や画像のファイル)の存在を確認する。
    // 存在しない場合はダウンロードを行う。
    @Override
    public VoidResult loadAdFile(final AdData ad, final AdData.AdFile adFile) {
        // The storage file name is also the lock key, so any two assets that map to the same file
        // name share one lock.
        final String cacheKey = cacheKeys.getFileName(ad, adFile);

        // A local abstract class gives the anonymous Runnable a mutable result field that the
        // enclosing method can read afterwards; captured locals would have to be effectively
        // final.
        abstract class LoadTask implements Runnable {
            // The initial value is just a place-holder.
            VoidResult result = VoidResult.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
        }

        final LoadTask task = new LoadTask() {
            @Override
            public void run() {
                // An existing file needs no network call; the result comes from the save overload
                // that takes no bytes.
                if (cacheKeys.hasAdFile(ad, adFile)) {
                    result = cacheKeys.saveAdFile(ad, adFile);
                    return;
                }

                final AdResult downloadResult;
                // The do-while(false) body runs exactly once; it scopes the response variable
                // while each branch assigns the final downloadResult exactly once.
                do {
                    // DLのURLにHTTP GETしてbytesとして取得する
                    final HttpResponse response = httpClient.getAd(adFile.url);
                    // An invalid response, which UrlHttpClient returns for a non-http URL or any
                    // thrown error, maps to NETWORK_ERROR; any status other than OK, for example
                    // 404, maps to INTERNAL_ERROR.
                    if (!response.valid) {
                        downloadResult = AdResult.failure(FiveAdListener.ErrorCode.NETWORK_ERROR);
                    }
                    else if (response.statusCode != HttpStatusCodes.OK) {
                        downloadResult = AdResult.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    else {
                        downloadResult = AdResult.success(response.toBytes());
                    }
                } while (false);
                if (!downloadResult.succeeded) {
                    result = VoidResult.failure(downloadResult.errorCode);
                    return;
                }

                // DLしたbytesを保存する
                final AdResult saveResult = cacheKeys.saveAdFile(ad, adFile, (byte[]) downloadResult.value);
                if (!saveResult.succeeded) {
                    result = VoidResult.failure(saveResult.errorCode);
                    return;
                }

                // Only a fresh download that was saved sets isTotal; the cached path above leaves
                // the flag as it was.
                adFile.isTotal = true;
                result = VoidResult.success();
            }
        };
        // runExclusive calls run on this thread, so task.result has its final value when it is
        // read on the next line.
        keyedMutex.runExclusive(cacheKey, task);
        return task.result;
    }

    // 特定のアセット(リソースファイル)の存在を確認する。
    // 存在しない場合はダウンロードを行う。
    @Override
    public VoidResult loadAdResource(final AdData.AdResource resource) {
        final String cacheKey = cacheKeys.getFileName(resource);

        abstract class LoadTask implements Runnable {
            // The initial value is just a place-holder.
            VoidResult result = VoidResult.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
        }

        final LoadTask task = new LoadTask() {
            @Override
            public void run() {
                // Same flow as loadAdFile, but it uses the resource-level storage calls and marks
                // the resource itself.
                if (cacheKeys.hasResourceFile(resource)) {
                    result = cacheKeys.saveResourceFile(resource);
                    return;
                }

                final AdResult downloadResult;
                do {
                    final HttpResponse response = httpClient.getAd(resource.url);
                    if (!response.valid) {
                        downloadResult = AdResult.failure(FiveAdListener.ErrorCode.NETWORK_ERROR);
                    }
                    else if (response.statusCode != HttpStatusCodes.OK) {
                        downloadResult = AdResult.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    else {
                        downloadResult = AdResult.success(response.toBytes());
                    }
                } while (false);
                if (!downloadResult.succeeded) {
                    result = VoidResult.failure(downloadResult.errorCode);
                    return;
                }

                final AdResult saveResult = cacheKeys.saveResourceFile(resource, (byte[]) downloadResult.value);
                if (!saveResult.succeeded) {
                    result = VoidResult.failure(saveResult.errorCode);
                    return;
                }

                resource.isTotal = true;
                result = VoidResult.success();
            }
        };
        keyedMutex.runExclusive(cacheKey, task);
        return task.result;
    }
}
