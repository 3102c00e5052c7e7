/*
 * Persists ad data as files in a fixed directory, pairing each data file with an empty '_SUCCESS'
 * marker that means the file is complete. writeAtomically writes the data first and the marker
 * second. Readers check both files through hasCompleteFile or readFile, and readFile deletes a
 * data file that has no marker. Cache entry files are named by a hash of the entry key, prefixed
 * for persistent entries. clearExpired empties the directory, keeping only the user config and its
 * marker, whenever the stored version string does not match the constant.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

// AdCacheStore interface を実装する
// このクラスは決してロックを呼ばないこと
class FileStorage implements AdCacheStore {

    private static final String TAG = FileStorage.class.getName();

    /**
     * Name of the file holding the version string that clearExpired compares against SDK_VERSION.
     */
    private static final String SDK_VERSION_FILE = "sdk.version";
    private static final String SDK_VERSION = "20180824";
    /**
     * Matched as a suffix by listAds and the listFilePaths filter; toResponseFileName turns id
     * "abc" into "abc.response.json".
     */
    private static final String RESPONSE_FILE_SUFFIX = "response.json";
    private static final String CONFIG_FILE = "media_config.json";
    private static final String USER_CONFIG_FILE = "user_config.txt";
    private static final String EXPIRATION_FILE = "ad_mutable_meta_data.csv";
    /**
     * Appended to a data file name to form its completion marker, so "media_config.json" pairs
     * with "media_config.json_SUCCESS".
     */
    private static final String SUCCESS_SUFFIX = "_SUCCESS";
    /**
     * Prefix on the hashed keys of persistent entries, which keeps those files out of
     * listFilePaths.
     */
    private static final String PERSISTENT_PREFIX = "pres.";
    private static final String MEDIA_USER_ATTRIBUTE_FILE = "media_user_attribute.txt";

    private final Context context;
    private final ResponseParser parser;

    private static String toResponseFileName(String src) {
        return src + ".response.json";
    }

    FileStorage(Context context, ResponseParser parser) {
        this.context = context;
        this.parser = parser;
    }

    @Override
    public StorageResult clearAll() {
        File dir = getStorageDir();
        // ディレクトリがなければ作成する
        if (!dir.exists()) {
            // The checks short-circuit: if mkdirs fails, no permission is set. Read and execute
            // are granted to all users, write only to the owner.
            if (!dir.mkdirs() || !dir.setReadable(true, false) || !dir.setWritable(true, true) || !dir.setExecutable(true, false)) {
                return StorageResult.failure(AdErrorType.STORAGE_ERROR);
            }
        }
        return StorageResult.success();
    }

    @Override
    public StorageResult clearExpired() {
        // 指定バージョンのファイルがあれば、特に何もしない
        final Result<byte[]> versionFileValueResult = readFile(SDK_VERSION_FILE);
        // A missing, incomplete or unreadable version file counts as a mismatch, so the directory
        // is cleared.
        if (versionFileValueResult.success) {
            // Trimmed so that trailing whitespace or a newline in the file still matches.
            final String versionFileValue = new String(versionFileValueResult.value).trim();
            if (versionFileValue.equals(SDK_VERSION)) {
                return StorageResult.success();
            }
        }
        // Deletes marker and version files too; deletion stops at the first file that cannot be
        // removed, and the version file is not rewritten, so a later call clears again.
        for (final File child : getStorageDir().listFiles()) {
            if (child.getName().equals(USER_CONFIG_FILE)) {
                // user config file は残す
                continue;
            }
            if (child.getName().equals(USER_CONFIG_FILE + SUCCESS_SUFFIX)) {
                // user config file の成功ファイルは残す
                continue;
            }

            if (!child.delete()) {
                // 削除できないファイルがあった
                return StorageResult.failure(AdErrorType.STORAGE_ERROR);
            }
        }
        // バージョンファイルにSDKバージョンを書き込む
        return writeAtomically(SDK_VERSION.getBytes(), SDK_VERSION_FILE);
    }

    @Override
    public final StorageResult readIntoEntry(CacheEntry cacheEntry) {
        final String fileKey = toFileKey(cacheEntry.key, cacheEntry.persistent);
        final File response = getFile(fileKey);
        FileInputStream inputStream = null;
        final int size;
        try {
            inputStream = new FileInputStream(response);
            size = (int) inputStream.getChannel().size();
            final byte[] response_content = new byte[size];
            inputStream.read(response_content);
        } catch (FileNotFoundException e) {
            cacheEntry.setHeaders(null, false, 0);
            return StorageResult.success();
        } catch (IOException e) {
            Log.getStackTraceString(e);
            cacheEntry.fail(AdErrorType.STORAGE_ERROR);
            return StorageResult.failure(AdErrorType.STORAGE_ERROR);
        } finally {
            // A return inside finally wins over every earlier outcome, so a failed close reports
            // failure even after the missing-file success.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.getStackTraceString(e);
                return StorageResult.failure(AdErrorType.STORAGE_ERROR);
            }
        }

        // The marker path is the absolute data path plus '_SUCCESS', and whether it exists decides
        // the entry's complete flag.
        final boolean complete = new File(response.getAbsoluteFile() + SUCCESS_SUFFIX).exists();
        cacheEntry.setHeaders(response.getAbsolutePath(), complete, size);
        return StorageResult.success();
    }

    @Override
    public Result<FileOutputStream> openOutputStream(CacheEntry cacheEntry) {
        final String fileKey = toFileKey(cacheEntry.key, cacheEntry.persistent);
        final File f = getFile(fileKey);
        try {
            // Opened in append mode, so reopening continues after the existing bytes instead of
            // truncating; the caller owns the stream and must close it.
            final FileOutputStream fos = new FileOutputStream(f, true);
            // 書き込みストリームを開けたら contentType はそのファイルの path にする
            cacheEntry.contentType = f.getAbsolutePath();
            return Result.success(fos);
        } catch (FileNotFoundException e) {
            return Result.failure(AdErrorType.STORAGE_FILE_NOT_FOUND_ERROR);
        }
    }

    @Override
    public Result<FileInputStream> openInputStream(CacheEntry cacheEntry) {
        final String fileKey = toFileKey(cacheEntry.key, cacheEntry.persistent);
        final File f = getFile(fileKey);
        try {
            final FileInputStream fis = new FileInputStream(f);
            return Result.success(fis);
        } catch (FileNotFoundException e) {
            return Result.failure(AdErrorType.STORAGE_FILE_NOT_FOUND_ERROR);
        }
    }

    @Override
    public final StorageResult touchFile(CacheEntry cacheEntry) {
        // Marks an entry complete by writing its empty marker; the data file itself is neither
        // written nor checked.
        final String fileKey = toFileKey(cacheEntry.key, cacheEntry.persistent);
        // 空の完了フラグファイルを作成する
        final StorageResult r = writeFile(new byte[0], fileKey + SUCCESS_SUFFIX);
        if (!r.success) {
            return r;
        } else {
            return StorageResult.success();
        }
    }

    private static String toFileKey(String src, boolean persistent) {
        // まずハッシュを試す
        String maybeHash = AdConfigUtils.sha256Base64(src);
        // 失敗したら記号を '_' に置き換えたものを使う
        if (maybeHash == null) {
            maybeHash = src.replaceAll("[^a-zA-Z0-9]", "_");
        }
        if (persistent) {
            return PERSISTENT_PREFIX + maybeHash;
        } else {
            return maybeHash;
        }
    }

    // ----------------------------------------------------
    // データアクセス
    // ----------------------------------------------------
    // メディアの設定データは1つだけ持つ
    @Override
    public StorageResult saveMediaConfig(ConfigResponse configData) {
        // The old file and marker are removed first, so a failed write leaves no config at all
        // instead of the old one.
        removeFile(CONFIG_FILE);
        return writeAtomically(configData.name.getBytes(), CONFIG_FILE);
    }

    // メディアの設定データをストレージから読み込む
    // 未設定の場合は成功ステータス + 空文字列を返す
    @Override
    public Result<String> listAdIds() {
        if (!hasCompleteFile(CONFIG_FILE)) {
            return Result.success("");
        }
        final Result<byte[]> v = readFile(CONFIG_FILE);
        if (!v.success) {
            return Result.failure(v.error);
        }
        // The saved bytes are returned as text decoded with the platform default charset.
        return Result.success(new String(v.value));
    }

    // ユーザの設定データをストレージに保存する
    @Override
    public StorageResult saveAdInfo(@NonNull SoundSettings info) {
        removeFile(USER_CONFIG_FILE);
        return writeAtomically(info.toString().getBytes(), USER_CONFIG_FILE);
    }

    // ユーザの設定データを読み込む
    // 未設定の場合は成功ステータス + 空文字列を返す
    @Override
    public Result<String> listMediaIds() {
        if (!hasCompleteFile(USER_CONFIG_FILE)) {
            return Result.success("");
        }
        final Result<byte[]> v = readFile(USER_CONFIG_FILE);
        if (!v.success) {
            return Result.failure(v.error);
        }
        return Result.success(new String(v.value));
    }

    // 広告の更新可能なメタデータをストレージに保存する
    @Override
    public StorageResult saveExpiry(CacheStore2 expiry) {
        removeFile(EXPIRATION_FILE);
        return writeAtomically(expiry.toString().getBytes(), EXPIRATION_FILE);
    }

    // 広告の更新可能なメタデータをストレージから読み込む
    // 未設定の場合は成功ステータス + 空文字列を返す
    @Override
    public Result<String> listSlotIds() {
        if (!hasCompleteFile(EXPIRATION_FILE)) {
            return Result.success("");
        }
        final Result<byte[]> v = readFile(EXPIRATION_FILE);
        if (!v.success) {
            return Result.failure(v.error);
        }
        return Result.success(new String(v.value));
    }

    // 広告のメタデータをストレージに保存する
    @Override
    public StorageResult saveAd(Ad ad) {
        // Writes the ad's landingUrl text under a name derived from adId; listAds deletes any such
        // file that parseItem rejects.
        return writeAtomically(ad.landingUrl.getBytes(), toResponseFileName(ad.adId));
    }

    // 保存済み広告のメタデータを読み込んで返す
    @Override
    public Result<AdPayload> listAds() {
        // 保存先ディレクトリ内の response file を読みだす
        final AdPayload retval = new AdPayload();
        // Unreadable or unparseable response files are deleted and skipped, so one bad file does
        // not fail the listing.
        retval.items = new ArrayList<>();
        for (File child : getStorageDir().listFiles()) {
            final String id = child.getName();
            if (!id.endsWith(RESPONSE_FILE_SUFFIX)) {
                // response file ではないので無視
                continue;
            }
            // Marker files end in '_SUCCESS', not the response suffix, so only data files reach
            // here; readFile also deletes a data file whose marker is missing.
            final Result<byte[]> rawResponseResult = readFile(id);
            if (!rawResponseResult.success) {
                // response file が読み出せなかった
                new StringBuilder().append("failed to read response file: ").append(id).append(", errorCode = ").append(rawResponseResult.error);
                removeFile(id);
                continue;
            }
            // 既に保存してあるデータを読みだす
            final String rawResponse = new String(rawResponseResult.value);
            try {
                final Ad ad = parser.parseItem(rawResponse);
                retval.items.add(ad);
            } catch (JSONException e) {
                Log.getStackTraceString(e);
                removeFile(id);
            }

        }
        return Result.success(retval);
    }

    // 広告のメタデータをストレージから削除する
    @Override
    public void removeAd(ResourceSession rs) {
        final String id = rs.source.adId;
        // Uses the same naming as saveAd, and removeFile deletes the marker as well.
        removeFile(toResponseFileName(id));
    }

    // cacheEntry が所有するファイルのキーを返す
    @Override
    public String getFilePath(CacheEntry cacheEntry) {
        // Returns the bare file key, not the absolute path that listFilePaths returns and
        // openOutputStream stores in contentType.
        final String fileKey = toFileKey(cacheEntry.key, cacheEntry.persistent);
        return fileKey;
    }

    // 現在動画ファイルとして保存されているファイル名一覧を返す
    @Override
    public Collection<String> listFilePaths() {
        File storageDir = getStorageDir();
        // Excludes every bookkeeping file by exact name, suffix or prefix; whatever remains is
        // treated as a non-persistent cached media file.
        String[] files = storageDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.equals(SDK_VERSION_FILE) // SDK のバージョン
                    || name.endsWith(RESPONSE_FILE_SUFFIX) // 広告ファイル
                    || name.equals(CONFIG_FILE) // 設定ファイル
                    || name.equals(USER_CONFIG_FILE) // ユーザデータ
                    || name.equals(MEDIA_USER_ATTRIBUTE_FILE)
                    || name.equals(EXPIRATION_FILE) // 広告のメタデータ
                    || name.endsWith(SUCCESS_SUFFIX) // 成功ファイル
                    || name.startsWith(PERSISTENT_PREFIX) // 永続ダウンロードファイル
                ) {
                    // スキップ
                    return false;
                } else {
                    // 動画として使うポテンシャルのあるファイルを返す
                    return true;
                }
            }
        });
        final Collection<String> retval = new ArrayList<>();
        for (String filename : files) {
            // Returned as absolute paths, the same form that openOutputStream stores in
            // contentType, so StorageContext.filterUnused can compare them directly.
            retval.add(getFile(filename).getAbsolutePath());
        }
        return retval;
    }

    // 動画ファイルとして保存されているファイルを削除する
    @Override
    public void deleteFile(String filename) {
        // Expects an absolute path as listFilePaths returns it; a failed deletion is ignored.
        new File(filename + SUCCESS_SUFFIX).delete();
        new File(filename).delete();
    }

    @Override
    public StorageResult saveMediaUserAttributes(List<FiveAd.MediaUserAttribute> data) {
        // Format: each key and each value is followed by a NUL, and the text ends with "EOF" in
        // UTF-8, so the single pair ("k","v") becomes k NUL v NUL EOF.
        StringBuilder sb = new StringBuilder();
        for (FiveAd.MediaUserAttribute ui : data) {
            sb.append(ui.key).append((char) 0).append(ui.value).append((char) 0);
        }
        sb.append("EOF");
        final String writeStr = sb.toString();
        return writeAtomically(writeStr.getBytes(Charsets.UTF8), MEDIA_USER_ATTRIBUTE_FILE);
    }

    @Override
    public Result<List<FiveAd.MediaUserAttribute>> loadMediaUserAttributes() {
        if (!hasCompleteFile(MEDIA_USER_ATTRIBUTE_FILE)) {
            return Result.success(new ArrayList<FiveAd.MediaUserAttribute>());
        }
        final Result<byte[]> v = readFile(MEDIA_USER_ATTRIBUTE_FILE);
        if (!v.success) {
            return Result.failure(v.error);
        }
        try {
            List<FiveAd.MediaUserAttribute> retval = new ArrayList<>();
            final String rawData = new String(v.value, Charsets.UTF8);
            final String[] splitData = rawData.split("\0");
            Arrays.toString(splitData);
            // A well-formed file splits into pairs plus the trailing "EOF", so the count is odd;
            // one pair gives three parts, and an empty list gives one part and no pairs.
            if (splitData.length % 2 != 1) {
                throw new RuntimeException("MEDIA_USER_ATTRIBUTE_FILE doesn't contain same number of key, values.");
            }
            // The loop stops before the last element, so "EOF" is never read as a key.
            for (int i = 0; i < splitData.length - 1; i += 2) {
                final String key = splitData[i];
                final String value = splitData[i + 1];
                retval.add(new FiveAd.MediaUserAttribute(key, value));
            }
            return Result.success(retval);
        } catch (Throwable e) {
            return Result.failure(AdErrorType.STORAGE_BROKEN_FILE_ERROR);
        }
    }

    // ----------------------------------------------------
    // '_SUCCESS' を用いたバイト列の永続化
    // ----------------------------------------------------
    private StorageResult writeAtomically(byte[] data, String id) {
        // The marker is written only after the data write succeeds; if either write fails, the
        // data file and any marker are deleted, so readers never find a marker without its data.
        final StorageResult r1 = writeFile(data, id);
        if (!r1.success) {
            removeFile(id);
            return r1;
        }
        final StorageResult r2 = writeFile(new byte[0], id + SUCCESS_SUFFIX);
        if (!r2.success) {
            removeFile(id);
            return r2;
        }
        return StorageResult.success();
    }

    // ファイルにデータを書き込む
    private StorageResult writeFile(byte[] data, String id) {
        FileOutputStream fos = null;
        try {
            File responseFile = getFile(id);
            fos = new FileOutputStream(responseFile);
            fos.write(data);
            // If the permission change fails, the bytes are already on disk but failure is
            // returned, and writeAtomically then deletes them.
            if (!responseFile.setReadable(true, false)) {
                // 他のアプリからも読めるようにする
                return StorageResult.failure(AdErrorType.STORAGE_ERROR);
            }
            // ファイルにデータが保存されたことを保証する
            fos.flush();
            // sync forces the data onto the device before success is reported, so the marker
            // written afterwards does not come before durable data.
            fos.getFD().sync();
            return StorageResult.success();
        } catch (IOException e) {
            Log.getStackTraceString(e);
            return StorageResult.failure(AdErrorType.STORAGE_ERROR);
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.getStackTraceString(e);
                return StorageResult.failure(AdErrorType.STORAGE_ERROR);
            }
        }
    }

    // ストレージからファイルのデータを読みだす
    private Result<byte[]> readFile(String id) {
        FileInputStream fis = null;
        try {
            // An incomplete file is deleted before failure is returned, so a half-written file is
            // cleaned up on its first read attempt.
            if (!hasCompleteFile(id)) {
                removeFile(id);
                return Result.failure(AdErrorType.STORAGE_ERROR);
            }
            fis = new FileInputStream(getFile(id));
            final byte[] data = new byte[(int) fis.getChannel().size()];
            fis.read(data);
            return Result.success(data);
        } catch (IOException e) {
            Log.getStackTraceString(e);
            return Result.failure(AdErrorType.STORAGE_ERROR);
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                Log.getStackTraceString(e);
                return Result.failure(AdErrorType.STORAGE_ERROR);
            }
        }
    }

    // ファイルを削除する
    private void removeFile(String id) {
        // The marker is deleted first, so an interrupted removal leaves at worst a data file
        // without a marker, which readers already treat as incomplete.
        getFile(id + SUCCESS_SUFFIX).delete();
        getFile(id).delete();
    }

    // 成功ファイルとデータファイルがある
    private boolean hasCompleteFile(String id) {
        final File successFile = getFile(id + SUCCESS_SUFFIX);
        final File realFile = getFile(id);
        if (successFile.exists() && realFile.exists()) {
            return true;
        }
        return false;
    }

    // ファイルデータの保存先ディレクトリを返す
    private File getStorageDir() {
        // Fixed subdirectory of the app's internal files directory; every file name in this class
        // is resolved against it.
        return new File(context.getFilesDir(), "com.elvovia.ad");
    }

    // ファイル管理用の File オブジェクトを返す
    private File getFile(String id) {
        File targetDir = getStorageDir();
        return new File(targetDir, id);
    }
}
