/*
 * Stores ad responses, media files, resources and small config texts as flat files in a directory
 * under the app's private files area. Each write goes through writeFileWithMarker, which writes
 * the data and then an empty companion file with a _SUCCESS suffix. hasFile and readFile treat a
 * name as present only when both exist, so an interrupted write looks like a missing file.
 * readFile, writeFile, deleteFile and hasFile all reject paths whose canonical form lies outside
 * the base directory. loadAdResponses parses saved responses and also deletes broken or orphaned
 * files.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

class FileAdStorage implements AdStorage {
    private static final String TAG = FileAdStorage.class.getName();
    private final Context context;
    private final AdResponseParser responseParser;

    /**
     * Appends .response.json to the key passed in; callers pass ad.ots, so ots abc gives
     * abc.response.json, which loadAdResponses finds by its suffix.
     */
    private static String getResponseFileName(String slotId) {
        return slotId + ".response.json";
    }
    /**
     * Names an ad file <ots>.<url hash><ext>, adding the dot when the extension lacks one; e.g.
     * ots abc, hash 12345 and extension mp4 give abc.12345.mp4, and a negative hash keeps its
     * minus sign. loadAdResponses reads the part before the first dot as the owning ots.
     */
    public final String getFileName(AdData ad, AdData.AdFile adFile) {
        String name = ad.ots + "." + adFile.url.hashCode();
        String ext = adFile.extension;
        if(!ext.startsWith(".")) {
            ext = "." + ext;
        }
        return name + ext;
    }
    /**
     * Resource files are named by resource id alone, not by ad, so ads with the same resource id
     * share one file; the resource. prefix keeps them out of orphan cleanup.
     */
    public final String getFileName(AdData.AdResource file) {
        String name = "resource." + file.resourceId;
        String ext = file.extension;
        if(!ext.startsWith(".")) {
            ext = "." + ext;
        }
        return name + ext;
    }
    public FileAdStorage(Context context, AdResponseParser parser) {
        this.context = context;
        this.responseParser = parser;
    }
    /**
     * Acts only when the directory is missing. It is made readable and executable by all users but
     * writable only by the owner, and a failure of mkdirs or of any permission call reports
     * STORAGE_ERROR.
     */
    public final VoidResult createDirectory() {
        File baseDir = getBaseDir();
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs() || !baseDir.setReadable(true, false) || !baseDir.setWritable(true, true) || !baseDir.setExecutable(true, false)) {
                return VoidResult.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        return VoidResult.success();
    }
    /**
     * Compares the trimmed text of sdk.version with the version constant, and a match keeps
     * everything. A missing, unreadable or different value wipes the directory except
     * user_config.txt and its marker. The wipe stops with STORAGE_ERROR at the first file that
     * cannot be deleted, then records the constant with a marker.
     */
    public final VoidResult resetIfVersionChanged() {
        AdResult<byte[]> ret = readFile("sdk.version");
        if(ret.succeeded) {
            String foundVersion = new String(ret.value).trim();
            if(foundVersion.equals("20180113")) {
                return VoidResult.success();
            }
        }

        // the stored version differs: remove everything except the user config files.
        File[] files = getBaseDir().listFiles();
        for(File file: files) {
            if(file.getName().equals("user_config.txt") || file.getName().equals("user_config.txt_SUCCESS")) {
                continue;
            }
            if(!file.delete()) {
                return VoidResult.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        return writeFileWithMarker("20180113".getBytes(), "sdk.version");

    }
    /**
     * Returns the failure of the first ad file or resource not already stored; ad files are
     * checked before resources.
     */
    public final VoidResult saveAdResources(AdData ad) {
        for(AdData.AdFile file : ad.getAdFiles()) {
            VoidResult result = saveAdFile(ad, file);
            if(!result.succeeded) {
                return result;
            }
        }
        for(AdData.AdResource file : ad.getResources()) {
            VoidResult result = saveResourceFile(file);
            if(!result.succeeded) {
                return result;
            }
        }
        return VoidResult.success();
    }
    // map adFile with a file path. the assumption is that the file needs to be prepared in advance.
    public final VoidResult saveAdFile(AdData ad, AdData.AdFile adFile) {
        String fileName = getFileName(ad, adFile);
        // Nothing is written here: a successful read proves the file and its marker exist, and
        // only then are the absolute path and isTotal recorded on the entry.
        AdResult<byte[]> ret = readFile(fileName);
        if(!ret.succeeded) {
            return VoidResult.failure(ret.errorCode);
        }
        adFile.localPath = getFile(fileName).getAbsolutePath();
        adFile.isTotal = true;
        return VoidResult.success();
    }
    // map resourceFile with a file path. the assumption is that the file needs to be prepared in advance.
    public final VoidResult saveResourceFile(AdData.AdResource resourceFile) {
        // Same check-then-record steps as saveAdFile, with the name keyed by resource id.
        String fileName = getFileName(resourceFile);
        AdResult<byte[]> ret = readFile(fileName);
        if(!ret.succeeded) {
            return VoidResult.failure(ret.errorCode);
        }
        resourceFile.localPath = getFile(fileName).getAbsolutePath();
        resourceFile.isTotal = true;
        return VoidResult.success();
    }
    /**
     * Writes the bytes and their marker before recording the path, so a failed write leaves
     * localPath and isTotal unchanged.
     */
    public final VoidResult saveAdFile(AdData ad, AdData.AdFile adFile, byte [] b) {
        String fileName = getFileName(ad, adFile);
        VoidResult ret = writeFileWithMarker(b, fileName);
        if(!ret.succeeded) {
            return VoidResult.failure(ret.errorCode);
        }
        adFile.localPath = getFile(fileName).getAbsolutePath();
        adFile.isTotal = true;
        return VoidResult.success();
    }
    public final VoidResult saveResourceFile(AdData.AdResource resourceFile, byte[] b) {
        String fileName = getFileName(resourceFile);
        VoidResult ret = writeFileWithMarker(b, fileName);
        if(!ret.succeeded) {
            return VoidResult.failure(ret.errorCode);
        }
        resourceFile.localPath = getFile(fileName).getAbsolutePath();
        resourceFile.isTotal = true;
        return VoidResult.success();
    }
    /**
     * True only when every ad file and every resource has both data and marker; an ad with both
     * lists empty counts as complete.
     */
    public final boolean hasAdFiles(AdData ad) {
        for(AdData.AdFile file: ad.getAdFiles()) {
            if(!hasAdFile(ad, file)) {
                return false;
            }
        }
        for(AdData.AdResource file: ad.getResources()) {
            if(!hasResourceFile(file)) {
                return false;
            }
        }
        return true;
    }
    public final boolean hasAdFile(AdData ad, AdData.AdFile adFile) {
        return hasFile(getFileName(ad, adFile));
    }
    public final boolean hasResourceFile(AdData.AdResource file) {
        return hasFile(getFileName(file));
    }
    public final VoidResult saveMediaConfig(MediaConfig mediaConfig) {
        // remove previous one first.
        deleteFile("media_config.json");
        // Because the old file is deleted first, a failed write leaves no config at all rather
        // than the previous one.
        return writeFileWithMarker(mediaConfig.jsonString.getBytes(), "media_config.json");
    }

    public final AdResult<String> loadMediaConfig() {
        // A missing file is not an error and yields success with an empty string, while a read
        // failure yields STORAGE_ERROR.
        if(!hasFile("media_config.json")) {
            return AdResult.success("");
        }
        AdResult<byte[]> ret = readFile("media_config.json");
        if(!ret.succeeded) {
            return AdResult.failure(ret.errorCode);
        }
        return AdResult.success(new String(ret.value));
    }

    public final VoidResult saveUserConfig(@NonNull SoundSettings soundSettings) {
        // remove previous file first.
        deleteFile("user_config.txt");
        return writeFileWithMarker(soundSettings.toString().getBytes(), "user_config.txt");
    }

    public final AdResult<String> loadUserConfig() {
        // Same empty-string-on-absence rule as loadMediaConfig.
        if(!hasFile("user_config.txt")) {
            return AdResult.success("");
        }
        AdResult<byte[]> ret = readFile("user_config.txt");
        if(!ret.succeeded) {
            return AdResult.failure(ret.errorCode);
        }
        return AdResult.success(new String(ret.value));
    }

    /**
     * Replaces the previous metadata by deleting it and its marker, then writing the store's text
     * form.
     */
    public final VoidResult saveMutableMetaData(ScoreStore adMutableMetaData) {
        deleteFile("ad_mutable_meta_data.csv");
        return writeFileWithMarker(adMutableMetaData.toString().getBytes(), "ad_mutable_meta_data.csv");
    }

    public final AdResult<String> loadMutableMetaData() {
        if(!hasFile("ad_mutable_meta_data.csv")) {
            return AdResult.success("");
        }
        AdResult<byte[]> ret = readFile("ad_mutable_meta_data.csv");
        if(!ret.succeeded) {
            return AdResult.failure(ret.errorCode);
        }
        return AdResult.success(new String(ret.value));
    }

    public final VoidResult saveAdResponse(AdData ad) {
        // Keyed by ots, so saving the same ad again overwrites its response file and rewrites its
        // marker.
        return writeFileWithMarker(ad.jsonString.getBytes(), getResponseFileName(ad.ots));
    }
    /**
     * Makes one pass over the base directory. Response files are read and parsed, and any that
     * cannot be read or parsed is deleted with its marker. Fixed config files, markers and
     * resource files are skipped. Any other file is taken as an ad file whose name starts with its
     * ots, and is deleted when no complete response exists for that ots. Per-file failures are not
     * reported: the result is success holding whatever ads parsed.
     */
    public final AdResult<AdResponse> loadAdResponses() {
        AdResponse response = new AdResponse();
        response.ads = new ArrayList<>();
        File[] files = getBaseDir().listFiles();
        for(File candidate: files) {
            String fileName = candidate.getName();
            if(fileName.endsWith("response.json")) {
                AdResult<byte[]> ret = readFile(fileName);

                if(!ret.succeeded) {
                    // ignore this error.
                    new StringBuilder("failed to read response file: ").append(fileName).append(", errorCode = ").append(ret.errorCode);
                    // and invoke GC for this file
                    deleteFile(fileName);
                    continue;
                }
                try {
                    AdData ad = responseParser.parseAd(new String(ret.value));
                    response.ads.add(ad);
                } catch (JSONException e) {
                    // drop the broken file.
                    Log.getStackTraceString(e);
                    deleteFile(fileName);
                }
            } else if(fileName.equals("sdk.version")) {
                // skip this file
            } else if(fileName.equals("media_config.json")) {
                // skip this file
            } else if(fileName.equals("user_config.txt")) {
                // skip this file
            } else if(fileName.equals("media_user_attribute.txt")) {
                // skip this file
            } else if(fileName.equals("ad_mutable_meta_data.csv")) {
                // skip this file
            } else if(fileName.endsWith("_SUCCESS")) {
                // skip these files
            } else if(fileName.startsWith("resource.")) {
                // skip these files.
            } else {
                // check the existence of the response file for the id to determine if it's a dangling file.
                String adId = fileName.substring(0, fileName.indexOf('.'));
                // Example: abc.12345.mp4 gives ots abc and is kept only if abc.response.json and
                // its marker both exist.
                if(!hasFile(getResponseFileName(adId))) {
                    // and invoke GC for this file
                    new StringBuilder("response file for ots = ").append(adId).append(" not found. GCing...");
                    deleteFile(fileName);
                }

            }
        }
        return AdResult.success(response);
    }
    public final void deleteAdResponse(AdData ad) {
        deleteFile(getResponseFileName(ad.ots));
    }
    /**
     * Removes the response and every ad file together with their markers; resource files stay in
     * place.
     */
    public final void deleteAdFiles(AdData ad) {
        deleteFile(getResponseFileName(ad.ots));
        for(AdData.AdFile adFile : ad.getAdFiles()) {
            deleteFile(getFileName(ad, adFile));
        }

    }

    /**
     * Writes UTF-8 text of key, NUL, value, NUL for each attribute, then EOF; e.g. one attribute
     * (age, 20) becomes age NUL 20 NUL EOF, and an empty list writes only EOF.
     */
    public final VoidResult saveMediaUserAttributes(List<FiveAd.MediaUserAttribute> mediaUserAttributes) {
        StringBuilder sb = new StringBuilder();
        for(FiveAd.MediaUserAttribute attr : mediaUserAttributes) {
            sb.append(attr.key).append("\0").append(attr.value).append("\0");
        }
        sb.append("EOF");

        return writeFileWithMarker(sb.toString().getBytes(Utf8Constants.UTF_8), "media_user_attribute.txt");
    }

    public final AdResult<List<FiveAd.MediaUserAttribute>> loadMediaUserAttributes() {
        if(!hasFile("media_user_attribute.txt")) {
            return AdResult.success(new ArrayList<FiveAd.MediaUserAttribute>());
        }
        AdResult<byte[]> ret = readFile("media_user_attribute.txt");
        if(!ret.succeeded) {
            return AdResult.failure(ret.errorCode);
        }

        try {
            List<FiveAd.MediaUserAttribute> list = new ArrayList<>();
            // Splitting on NUL gives alternating keys and values plus the EOF token, so a valid
            // file splits into an odd count; e.g. age NUL 20 NUL EOF gives [age, 20, EOF]. The
            // trailing token also stops split from dropping a final empty value.
            String[] kves = new String(ret.value, Utf8Constants.UTF_8).split("\0");
            Arrays.toString(kves);
            // keys and values alternate, followed by the trailing "EOF".
            if(kves.length % 2 != 1) {
                throw new RuntimeException("MEDIA_USER_ATTRIBUTE_FILE doesn't contain same number of key, values.");
            }

            // Stops before the last element, so the EOF token is never read as a key.
            for(int i=0;i<kves.length - 1; i+=2) {
                String key = kves[i];
                String value = kves[i + 1];
                list.add(new FiveAd.MediaUserAttribute(key, value));
            }
            return AdResult.success(list);
        } catch(Throwable t) {
            return AdResult.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
        }

    }

    /**
     * The data is written before its marker, so the marker exists only once the data is complete.
     * If either write fails, deleteFile removes both and writeFile's error is returned.
     */
    private VoidResult writeFileWithMarker(byte[] b, String fileName) {
        VoidResult result = writeFile(b, fileName);
        if(!result.succeeded) {
            deleteFile(fileName);
            return result;
        }
        result = writeFile(new byte[0], fileName + "_SUCCESS");
        if(!result.succeeded) {
            deleteFile(fileName);
            return result;
        }
        return VoidResult.success();
    }

    @SuppressWarnings("all")
    private VoidResult writeFile(byte[] b, String fileName)
    {
        FileOutputStream fileOutputStream = null;
        try
        {
            try
            {
                File file = getFile(fileName);
                // Names that resolve outside the base directory, such as ones containing ../, are
                // refused before any stream is opened.
                if(!isInBaseDir(file)) {
                    return VoidResult.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
                }
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(b);

                // The file is made readable by all users, and failing that counts as a storage
                // error.
                if(!file.setReadable(true, false)) {
                    return VoidResult.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
                }

                // flush it to the hardware, not only changing the variable on the memory.
                fileOutputStream.flush();
                fileOutputStream.getFD().sync();
            } catch (IOException e) {
                Log.getStackTraceString(e);
                return VoidResult.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        finally
        {
            try {
                // A return inside finally replaces the try block's result, so a close failure
                // reports STORAGE_ERROR even after a good write.
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                Log.getStackTraceString(e);
                return VoidResult.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        return VoidResult.success();
    }

    @SuppressWarnings("all")
    private AdResult<byte[]> readFile(String fileName) {
        FileInputStream fileInputStream = null;
        try {
            try {
                // A name missing its data or its marker is treated as not saved: both are removed
                // and STORAGE_ERROR is returned.
                if(!hasFile(fileName)) {
                    deleteFile(fileName);
                    throw new IOException("file is not saved properly.");
                }

                File file = getFile(fileName);
                if(!isInBaseDir(file)) {
                    throw new IOException("file is outside of the storage directory.");
                }
                fileInputStream = new FileInputStream(file);
                // The buffer is sized from the channel's byte count, cast to int.
                byte[] buf = new byte[(int)fileInputStream.getChannel().size()];
                fileInputStream.read(buf);
                return AdResult.success(buf);
            } catch (IOException e) {
                Log.getStackTraceString(e);
                return AdResult.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        } finally  {
            try {
                if(fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                Log.getStackTraceString(e);
                return AdResult.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
    }
    /**
     * The marker goes before the data, so hasFile reports the name absent once the first delete
     * succeeds; delete failures are ignored.
     */
    private void deleteFile(String fileName) {
        File marker = getFile(fileName + "_SUCCESS");
        File file = getFile(fileName);
        if(!isInBaseDir(marker) || !isInBaseDir(file)) {
            return;
        }
        marker.delete();
        file.delete();
    }
    private boolean hasFile(String fileName) {
        File marker = getFile(fileName + "_SUCCESS");
        File file = getFile(fileName);
        if(!isInBaseDir(marker) || !isInBaseDir(file)) {
            return false;
        }
        return marker.exists() && file.exists();
    }
    private boolean isInBaseDir(File file) {
        try {
            // The trailing separator stops a sibling such as com.elvovia.ad2 from matching the
            // prefix, and the base directory itself fails too, because its canonical path lacks
            // the separator. An IOException counts as outside.
            String base = getBaseDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * The com.elvovia.ad subdirectory of the app's internal files directory, rebuilt as a new File
     * on every call.
     */
    private File getBaseDir(){
        return new File(context.getFilesDir(), "com.elvovia.ad");
    }
    private File getFile(String name) {
        return new File(getBaseDir(), name);
    }
}
