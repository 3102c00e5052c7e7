/*
 * Declares the persistence operations the ad code relies on: preparing the storage area and
 * clearing it when the version changes, saving and checking ad files and resources, and saving and
 * loading media config, sound settings, mutable metadata, ad responses and media user attributes.
 * It also declares deleting an ad's data. Every save reports through VoidResult and every load
 * through AdResult, while existence checks return booleans and the two getFileName methods name
 * stored files.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * abstraction layer of ads data storage.
 */
interface AdStorage {
    VoidResult createDirectory();
    VoidResult resetIfVersionChanged();

    VoidResult saveAdResources(AdData ad);
    VoidResult saveAdFile(AdData ad, AdData.AdFile file);
    VoidResult saveResourceFile(AdData.AdResource resource);
    VoidResult saveAdFile(AdData ad, AdData.AdFile file, byte[] b);
    VoidResult saveResourceFile(AdData.AdResource resource, byte[] b);
    boolean hasAdFiles(AdData ad);
    boolean hasAdFile(AdData ad, AdData.AdFile adFile);
    boolean hasResourceFile(AdData.AdResource file);

    VoidResult saveMediaConfig(MediaConfig mediaConfig);
    AdResult<String> loadMediaConfig();

    VoidResult saveUserConfig(@NonNull SoundSettings soundSettings);
    AdResult<String> loadUserConfig();

    VoidResult saveMutableMetaData(ScoreStore adMutableMetaData);
    AdResult<String> loadMutableMetaData();

    VoidResult saveAdResponse(AdData ad);
    AdResult<AdResponse> loadAdResponses();
    void deleteAdResponse(AdData ad);
    void deleteAdFiles(AdData ad);

    String getFileName(AdData ad, AdData.AdFile adFile);
    String getFileName(AdData.AdResource file);

    VoidResult saveMediaUserAttributes(List<FiveAd.MediaUserAttribute> mediaUserAttributes);
    AdResult<List<FiveAd.MediaUserAttribute>> loadMediaUserAttributes();
}
