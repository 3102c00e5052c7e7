/*
 * Holds one parsed ad as a tree of mutable data objects and walks that tree to list the media the
 * ad needs. getAdFiles gathers AdFile objects: the movie, the preview and postview images, and
 * images inside custom layouts and the full-screen mid and post configs. getResources gathers
 * AdResource objects from HTML prompts, popups, bounce, in-feed and layout configs. Both lists are
 * rebuilt on each call, and findResource and isFullyDownloaded are built on them, so setting
 * localPath or isTotal on the objects in the tree changes what they report. Each integer-coded
 * enum maps a code to a constant with a fromCode linear scan that throws the checked
 * UnknownEnumValueException on an unknown code, and every toString renders its object, with nested
 * objects, as one line of text.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.List;

final class AdData {
    @NonNull
    String ots;
    @Nullable
    String jsonString = null;
    @NonNull
    Long timestampMs;
    @NonNull
    CcId ccId;
    /**
     * Kept as a raw Integer rather than mapped to an enum here; it stays null unless assigned, and
     * toString prints it as null in that case.
     */
    @Nullable
    Integer frequencyCapType = null;
    @NonNull
    Long campaignEndTimestampMs;
    /**
     * Unlike the other numeric fields this one starts with a value, 0.9, so readers and toString
     * see a number even when nothing assigns it.
     */
    @NonNull
    Double screenRatio = Double.valueOf(0.9d);
    @NonNull
    AdSize movieSize;
    @NonNull
    Integer movieLengthMs;
    /**
     * Starts at REDIRECT_IN_BROWSER, whose code is 0, so the field is non-null from construction;
     * other constants can be obtained from an integer with SdkRedirectType.fromCode.
     */
    @NonNull
    SdkRedirectType sdkRedirectType = SdkRedirectType.REDIRECT_IN_BROWSER;
    @Nullable
    String appUrl = null;
    /**
     * Both slot id lists start as null, unlike slotToConfigIds and configWithIds, which start as
     * empty lists, so code reading them has to handle null separately from an empty list.
     */
    @Nullable
    List<String> blackListedSlotIds = null;
    @Nullable
    List<String> whiteListedSlotIds = null;
    /**
     * getAdFiles adds this first and without a null check, so it must be assigned before
     * getAdFiles, findResource-free download checks or isFullyDownloaded run. A null here puts a
     * null entry at index 0, and isFullyDownloaded then throws NullPointerException when it reads
     * isTotal.
     */
    @NonNull
    AdFile movie;
    /**
     * Optional; getAdFiles adds previewImage and then postviewImage right after movie, each only
     * when it is non-null, so the list holds one, two or three ad-level files before any config
     * files.
     */
    @Nullable
    AdFile previewImage = null;
    @Nullable
    AdFile postviewImage = null;
    @Nullable
    String adParameter = null;
    /**
     * Typed as Object, so nothing in this class reads it; toString appends it through its own
     * toString, or the text null.
     */
    @Nullable
    Object restriction = null;
    @Nullable
    String advertiserName = null;
    @Nullable
    String buttonText = null;
    /**
     * Each AdTarget pairs a slot id with an int config id. Nothing in this class looks
     * configWithIds up by that id or reads this list beyond toString.
     */
    @NonNull
    List<AdTarget> slotToConfigIds = new ArrayList();
    /**
     * The only path from the ad to config-level files and resources: getAdFiles and getResources
     * iterate it in list order, so its order fixes the order of their results. It starts empty, so
     * an ad with no configs yields only movie, previewImage and postviewImage, and no shared
     * resources.
     */
    @NonNull
    List<AdContent> configWithIds = new ArrayList();
    @Nullable
    List<TrackingBeacon> extraTrackingBeacons = new ArrayList();
    /**
     * toString of AdTracking labels itself Vast{, so this is the object shown after "vast=" in the
     * ad's text form.
     */
    @Nullable
    AdTracking vast = null;
    @Nullable
    Long vimpMs = null;
    @Nullable
    ThirdPartyAdFeature thirdPartyAdFeature = null;
    /**
     * A primitive flag starting false; nothing in this class reads it besides toString, which
     * prints it last.
     */
    boolean deletedByCachedAdOperation = false;

    // Collects every non-shared file referenced by the ad and its layouts.
    final List<AdFile> getAdFiles() {
        // Built fresh on each call with no de-duplication: an AdFile object reachable from two
        // places in the tree appears twice. Changing the returned list does not alter the ad, but
        // the AdFile objects in it are the ad's own, so setting localPath or isTotal on them does.
        ArrayList arrayList = new ArrayList();
        // No null check here, unlike the two optional images below; movie is the one entry
        // expected to be present.
        arrayList.add(this.movie);
        // The field is read into a local before the null test and the add, so the value tested is
        // the value added.
        AdFile adFile = this.previewImage;
        if (adFile != null) {
            arrayList.add(adFile);
        }
        AdFile adFile2 = this.postviewImage;
        if (adFile2 != null) {
            arrayList.add(adFile2);
        }
        // For each config the order is: the config's own custom layout, then the full-screen mid
        // config, then the full-screen post config. For example, with two configs each holding one
        // layout image, the result is movie, then config one's image, then config two's image.
        for (AdContent adContent : this.configWithIds) {
            // Only the config-level layout is walked here; midMovieConfig, postMovieConfig, the
            // interstitial, in-feed, bounce and fixed-size configs contribute no AdFile objects.
            if (adContent.customLayoutConfig != null) {
                // objects starts as an empty list and is iterated without a null check, and each
                // element's object is dereferenced directly, so both must be non-null when a
                // layout is present.
                for (AdContent.LayoutElement layoutElement : adContent.customLayoutConfig.objects) {
                    // The negated OR is a null-safe chain: the file is added only when
                    // resourceOrImage and its nonSharedResource both exist. An element that only
                    // references a shared resource adds nothing here and is picked up by
                    // getResources instead.
                    if (!(layoutElement.object.resourceOrImage == null || layoutElement.object.resourceOrImage.nonSharedResource == null)) {
                        arrayList.add(layoutElement.object.resourceOrImage.nonSharedResource);
                    }
                    // An element can carry both a single image and an animation; both are read,
                    // single image first.
                    if (layoutElement.object.animatedImage != null) {
                        // Each frame of an animation contributes its own file, in the order of
                        // images; the images list is iterated without a null check, so an
                        // animation must keep its list non-null (it starts empty).
                        for (ImageSource imageSource : layoutElement.object.animatedImage.images) {
                            if (imageSource.nonSharedResource != null) {
                                arrayList.add(imageSource.nonSharedResource);
                            }
                        }
                    }
                }
            }
            // midConfig and postConfig are dereferenced below without null checks, so whenever a
            // config has a newFullScreenConfig both must be set, or this walk throws
            // NullPointerException.
            if (adContent.newFullScreenConfig != null) {
                AdConfig adConfig = adContent.newFullScreenConfig;
                // Each of these checks walks midButtonPlacementConfig, the button, its object's
                // resourceOrImage and nonSharedResource, and stops at the first null, so a missing
                // button adds nothing. The object in the middle is not checked, which matches its
                // @NonNull mark on the button classes.
                if (!(adConfig.midConfig.midButtonPlacementConfig == null || adConfig.midConfig.midButtonPlacementConfig.exitButtonConfig == null || adConfig.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage == null || adConfig.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (!(adConfig.midConfig.midButtonPlacementConfig == null || adConfig.midConfig.midButtonPlacementConfig.redirectButtonConfig == null || adConfig.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage == null || adConfig.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                // The sound toggle holds two ElementObjects, one for each state; the enabled one
                // is added before the disabled one, and either can be absent on its own.
                if (!(adConfig.midConfig.midButtonPlacementConfig == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.nonSharedResource);
                }
                if (!(adConfig.midConfig.midButtonPlacementConfig == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.nonSharedResource);
                }
                // The same four buttons are read again from midCustomLayoutConfig. Both mid
                // variants are walked regardless of midType, so a MidConfig that fills both
                // contributes files from both.
                if (!(adConfig.midConfig.midCustomLayoutConfig == null || adConfig.midConfig.midCustomLayoutConfig.exitButtonConfig == null || adConfig.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage == null || adConfig.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (!(adConfig.midConfig.midCustomLayoutConfig == null || adConfig.midConfig.midCustomLayoutConfig.redirectButtonConfig == null || adConfig.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage == null || adConfig.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (!(adConfig.midConfig.midCustomLayoutConfig == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.nonSharedResource);
                }
                if (!(adConfig.midConfig.midCustomLayoutConfig == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.nonSharedResource);
                }
                // The layout inside midCustomLayoutConfig is dereferenced without a null check,
                // matching its @NonNull mark, so a mid custom layout config must carry a layout
                // even when it has no elements.
                if (adConfig.midConfig.midCustomLayoutConfig != null) {
                    for (AdContent.LayoutElement layoutElement2 : adConfig.midConfig.midCustomLayoutConfig.customLayoutConfig.objects) {
                        if (!(layoutElement2.object.resourceOrImage == null || layoutElement2.object.resourceOrImage.nonSharedResource == null)) {
                            arrayList.add(layoutElement2.object.resourceOrImage.nonSharedResource);
                        }
                        // As in the config-level layout, every frame of an animated element is
                        // added in list order after the element's single image, if it has one.
                        if (layoutElement2.object.animatedImage != null) {
                            for (ImageSource imageSource2 : layoutElement2.object.animatedImage.images) {
                                if (imageSource2.nonSharedResource != null) {
                                    arrayList.add(imageSource2.nonSharedResource);
                                }
                            }
                        }
                    }
                }
                // From callToActionButtonPlacementConfig, the exit button, the redirect button,
                // the image and each entry of its buttons list are read here.
                if (!(adConfig.postConfig.callToActionButtonPlacementConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.exitButtonConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage == null || adConfig.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (!(adConfig.postConfig.callToActionButtonPlacementConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage == null || adConfig.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                // image is an ImageSource held directly by the config, so its chain is one step
                // shorter than for the buttons, which reach it through object.resourceOrImage.
                if (!(adConfig.postConfig.callToActionButtonPlacementConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.image == null || adConfig.postConfig.callToActionButtonPlacementConfig.image.nonSharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionButtonPlacementConfig.image.nonSharedResource);
                }
                // buttons is null-checked here because it is marked @Nullable, but each
                // CtaButton's object is dereferenced directly; a button whose object is only text
                // adds nothing because its resourceOrImage is null.
                if (!(adConfig.postConfig.callToActionButtonPlacementConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.buttons == null)) {
                    for (FullScreenConfigs.CtaButton ctaButton : adConfig.postConfig.callToActionButtonPlacementConfig.buttons) {
                        if (!(ctaButton.object.resourceOrImage == null || ctaButton.object.resourceOrImage.nonSharedResource == null)) {
                            arrayList.add(ctaButton.object.resourceOrImage.nonSharedResource);
                        }
                    }
                }
                // callToActionPlacementConfig is read after callToActionButtonPlacementConfig and
                // independently of postType, so a PostConfig that fills both contributes files
                // from both.
                if (!(adConfig.postConfig.callToActionPlacementConfig == null || adConfig.postConfig.callToActionPlacementConfig.exitButtonConfig == null || adConfig.postConfig.callToActionPlacementConfig.exitButtonConfig.object.resourceOrImage == null || adConfig.postConfig.callToActionPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (!(adConfig.postConfig.callToActionPlacementConfig == null || adConfig.postConfig.callToActionPlacementConfig.redirectButtonConfig == null || adConfig.postConfig.callToActionPlacementConfig.redirectButtonConfig.object.resourceOrImage == null || adConfig.postConfig.callToActionPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (!(adConfig.postConfig.callToActionPlacementConfig == null || adConfig.postConfig.callToActionPlacementConfig.image == null || adConfig.postConfig.callToActionPlacementConfig.image.nonSharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionPlacementConfig.image.nonSharedResource);
                }
                // Unlike the button placement config, this one also carries a layout whose
                // elements are walked like the other layouts; the layout is dereferenced without a
                // null check.
                if (adConfig.postConfig.callToActionPlacementConfig != null) {
                    for (AdContent.LayoutElement layoutElement3 : adConfig.postConfig.callToActionPlacementConfig.customLayoutConfig.objects) {
                        if (!(layoutElement3.object.resourceOrImage == null || layoutElement3.object.resourceOrImage.nonSharedResource == null)) {
                            arrayList.add(layoutElement3.object.resourceOrImage.nonSharedResource);
                        }
                        if (layoutElement3.object.animatedImage != null) {
                            for (ImageSource imageSource3 : layoutElement3.object.animatedImage.images) {
                                if (imageSource3.nonSharedResource != null) {
                                    arrayList.add(imageSource3.nonSharedResource);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returned as the raw ArrayList built above; isFullyDownloaded reads it immediately and
        // discards it.
        return arrayList;
    }

    // Collects every shared resource referenced by the ad's configs.
    final List<AdResource> getResources() {
        // Built fresh on each call with no de-duplication, so an AdResource object referenced from
        // two places appears twice; findResource then returns the first occurrence in this walk's
        // order.
        ArrayList arrayList = new ArrayList();
        // For each config the order is: post-movie HTML prompt, portrait popup, bounce, in-feed,
        // config-level custom layout, then the full-screen mid and post configs.
        for (AdContent adContent : this.configWithIds) {
            // All three links are optional here, so a post-movie config with an OS prompt or
            // last-frame layout and no HTML prompt adds nothing; postMovieLayoutType is not
            // consulted.
            if (!(adContent.postMovieConfig == null || adContent.postMovieConfig.htmlPrompt == null || adContent.postMovieConfig.htmlPrompt.sharedResources == null)) {
                arrayList.addAll(adContent.postMovieConfig.htmlPrompt.sharedResources);
            }
            // The popup's sharedResources list is added without a null check; ArrayList.addAll
            // throws NullPointerException on a null collection, so that list must stay non-null,
            // as its empty-list initializer and @NonNull mark expect.
            if (!(adContent.interstitialPortraitConfig == null || adContent.interstitialPortraitConfig.popupInterstitialConfig == null)) {
                arrayList.addAll(adContent.interstitialPortraitConfig.popupInterstitialConfig.sharedResources);
            }
            // Same rule as the popup: bounceConfig.sharedResources is passed straight to addAll,
            // so it must not be null when a bounce config exists.
            if (adContent.bounceConfig != null) {
                arrayList.addAll(adContent.bounceConfig.sharedResources);
            }
            // The in-feed list is marked @Nullable, so unlike the popup and bounce lists it is
            // null-checked before addAll.
            if (!(adContent.inFeedConfig == null || adContent.inFeedConfig.sharedResources == null)) {
                arrayList.addAll(adContent.inFeedConfig.sharedResources);
            }
            // Layout elements contribute through three paths here: the single image's
            // sharedResource, each animation frame's sharedResource, and the whole sharedResources
            // list of an HTML element. The HTML path has no counterpart in getAdFiles because
            // HtmlContent holds only shared resources.
            if (adContent.customLayoutConfig != null) {
                for (AdContent.LayoutElement layoutElement : adContent.customLayoutConfig.objects) {
                    // Same null-safe chain as in getAdFiles, but reading sharedResource; an
                    // ImageSource can hold both references, in which case it contributes to both
                    // lists.
                    if (!(layoutElement.object.resourceOrImage == null || layoutElement.object.resourceOrImage.sharedResource == null)) {
                        arrayList.add(layoutElement.object.resourceOrImage.sharedResource);
                    }
                    if (layoutElement.object.animatedImage != null) {
                        for (ImageSource imageSource : layoutElement.object.animatedImage.images) {
                            if (imageSource.sharedResource != null) {
                                arrayList.add(imageSource.sharedResource);
                            }
                        }
                    }
                    // An HTML element's list is added in full and in its own order, after the
                    // element's image and animation frames.
                    if (!(layoutElement.object.html == null || layoutElement.object.html.sharedResources == null)) {
                        arrayList.addAll(layoutElement.object.html.sharedResources);
                    }
                }
            }
            // The full-screen part repeats the getAdFiles traversal, in the same order, reading
            // sharedResource where getAdFiles reads nonSharedResource; the same rule holds that
            // midConfig and postConfig must be non-null once newFullScreenConfig is set.
            if (adContent.newFullScreenConfig != null) {
                AdConfig adConfig = adContent.newFullScreenConfig;
                // Each check stops at the first null along midButtonPlacementConfig, button,
                // resourceOrImage and sharedResource; the button's object is dereferenced without
                // a check.
                if (!(adConfig.midConfig.midButtonPlacementConfig == null || adConfig.midConfig.midButtonPlacementConfig.exitButtonConfig == null || adConfig.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage == null || adConfig.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (!(adConfig.midConfig.midButtonPlacementConfig == null || adConfig.midConfig.midButtonPlacementConfig.redirectButtonConfig == null || adConfig.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage == null || adConfig.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource);
                }
                // The enabled and disabled objects of the sound toggle are read separately,
                // enabled first, so a toggle with a shared image for only one state adds one
                // entry.
                if (!(adConfig.midConfig.midButtonPlacementConfig == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.sharedResource);
                }
                if (!(adConfig.midConfig.midButtonPlacementConfig == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage == null || adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.sharedResource);
                }
                // The four mid buttons are read a second time from midCustomLayoutConfig,
                // independent of midType.
                if (!(adConfig.midConfig.midCustomLayoutConfig == null || adConfig.midConfig.midCustomLayoutConfig.exitButtonConfig == null || adConfig.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage == null || adConfig.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (!(adConfig.midConfig.midCustomLayoutConfig == null || adConfig.midConfig.midCustomLayoutConfig.redirectButtonConfig == null || adConfig.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage == null || adConfig.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (!(adConfig.midConfig.midCustomLayoutConfig == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.sharedResource);
                }
                if (!(adConfig.midConfig.midCustomLayoutConfig == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage == null || adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.sharedResource);
                }
                // Elements of the mid custom layout contribute single images, animation frames and
                // HTML resource lists, the same three paths as the config-level layout.
                if (adConfig.midConfig.midCustomLayoutConfig != null) {
                    for (AdContent.LayoutElement layoutElement2 : adConfig.midConfig.midCustomLayoutConfig.customLayoutConfig.objects) {
                        if (!(layoutElement2.object.resourceOrImage == null || layoutElement2.object.resourceOrImage.sharedResource == null)) {
                            arrayList.add(layoutElement2.object.resourceOrImage.sharedResource);
                        }
                        if (layoutElement2.object.animatedImage != null) {
                            for (ImageSource imageSource2 : layoutElement2.object.animatedImage.images) {
                                if (imageSource2.sharedResource != null) {
                                    arrayList.add(imageSource2.sharedResource);
                                }
                            }
                        }
                        if (!(layoutElement2.object.html == null || layoutElement2.object.html.sharedResources == null)) {
                            arrayList.addAll(layoutElement2.object.html.sharedResources);
                        }
                    }
                }
                // The post buttons config contributes its exit button, redirect button, image and
                // each CTA button, in that order, when each link in the chain is present.
                if (!(adConfig.postConfig.callToActionButtonPlacementConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.exitButtonConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage == null || adConfig.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (!(adConfig.postConfig.callToActionButtonPlacementConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage == null || adConfig.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (!(adConfig.postConfig.callToActionButtonPlacementConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.image == null || adConfig.postConfig.callToActionButtonPlacementConfig.image.sharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionButtonPlacementConfig.image.sharedResource);
                }
                // Each CtaButton's object is dereferenced directly; only its resourceOrImage and
                // sharedResource are checked for null.
                if (!(adConfig.postConfig.callToActionButtonPlacementConfig == null || adConfig.postConfig.callToActionButtonPlacementConfig.buttons == null)) {
                    for (FullScreenConfigs.CtaButton ctaButton : adConfig.postConfig.callToActionButtonPlacementConfig.buttons) {
                        if (!(ctaButton.object.resourceOrImage == null || ctaButton.object.resourceOrImage.sharedResource == null)) {
                            arrayList.add(ctaButton.object.resourceOrImage.sharedResource);
                        }
                    }
                }
                // callToActionPlacementConfig is read after the buttons config and independently
                // of postType; its layout elements below also add HTML resource lists.
                if (!(adConfig.postConfig.callToActionPlacementConfig == null || adConfig.postConfig.callToActionPlacementConfig.exitButtonConfig == null || adConfig.postConfig.callToActionPlacementConfig.exitButtonConfig.object.resourceOrImage == null || adConfig.postConfig.callToActionPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (!(adConfig.postConfig.callToActionPlacementConfig == null || adConfig.postConfig.callToActionPlacementConfig.redirectButtonConfig == null || adConfig.postConfig.callToActionPlacementConfig.redirectButtonConfig.object.resourceOrImage == null || adConfig.postConfig.callToActionPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (!(adConfig.postConfig.callToActionPlacementConfig == null || adConfig.postConfig.callToActionPlacementConfig.image == null || adConfig.postConfig.callToActionPlacementConfig.image.sharedResource == null)) {
                    arrayList.add(adConfig.postConfig.callToActionPlacementConfig.image.sharedResource);
                }
                // The layout of this config is dereferenced without a null check, matching its
                // @NonNull mark.
                if (adConfig.postConfig.callToActionPlacementConfig != null) {
                    for (AdContent.LayoutElement layoutElement3 : adConfig.postConfig.callToActionPlacementConfig.customLayoutConfig.objects) {
                        if (!(layoutElement3.object.resourceOrImage == null || layoutElement3.object.resourceOrImage.sharedResource == null)) {
                            arrayList.add(layoutElement3.object.resourceOrImage.sharedResource);
                        }
                        if (layoutElement3.object.animatedImage != null) {
                            for (ImageSource imageSource3 : layoutElement3.object.animatedImage.images) {
                                if (imageSource3.sharedResource != null) {
                                    arrayList.add(imageSource3.sharedResource);
                                }
                            }
                        }
                        if (!(layoutElement3.object.html == null || layoutElement3.object.html.sharedResources == null)) {
                            arrayList.addAll(layoutElement3.object.html.sharedResources);
                        }
                    }
                }
            }
        }
        // Returned as the raw ArrayList built above; findResource and isFullyDownloaded read it
        // once and discard it.
        return arrayList;
    }

    /**
     * Linear search over a freshly built getResources list that compares each resource's url with
     * str by equals and returns the first match in walk order, or null when none matches. A null
     * str matches nothing, while a resource whose url is null throws NullPointerException. Each
     * call walks the whole tree again, so three lookups on an ad with two configs walk both
     * configs three times.
     */
    @Nullable
    final AdResource findResource(String str) {
        // Two resource objects with the same url both appear in the list; the one reached first,
        // for example a post-movie HTML prompt resource before a layout resource of the same
        // config, is returned.
        for (AdResource adResource : getResources()) {
            if (adResource.url.equals(str)) {
                return adResource;
            }
        }
        return null;
    }

    // True once every file and shared resource has been fully stored.
    final boolean isFullyDownloaded() {
        // Files are checked before shared resources and the method returns false at the first
        // entry whose isTotal is still false. For example, with movie complete and previewImage
        // not, it returns false without building the resource list. Because movie is always in the
        // file list, this loop runs at least once.
        for (AdFile adFile : getAdFiles()) {
            if (!adFile.isTotal) {
                return false;
            }
        }
        // Reached only when every listed file is complete; a resource that appears twice in the
        // list is checked twice, with the same result both times since it is the same object.
        for (AdResource adResource : getResources()) {
            if (!adResource.isTotal) {
                return false;
            }
        }
        // For an ad with no configs this depends only on movie, previewImage and postviewImage,
        // since the resource list is then empty.
        return true;
    }

    /**
     * Renders every field on one line, starting with jsonString and then ots before the rest in
     * declaration order. String fields are wrapped in single quotes, so a null String appears as
     * 'null', since StringBuilder appends null as that text; nested objects and lists are rendered
     * by their own toString, lists as [a, b].
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // The label is Ad rather than the class name, so dumps of this object start with Ad{.
        sb.append("Ad{");
        sb.append("jsonString='");
        sb.append(this.jsonString);
        sb.append('\'');
        sb.append(", ots='");
        sb.append(this.ots);
        sb.append('\'');
        sb.append(", timestampMs=");
        sb.append(this.timestampMs);
        sb.append(", ccId=");
        sb.append(this.ccId);
        sb.append(", frequencyCapType=");
        sb.append(this.frequencyCapType);
        sb.append(", campaignEndTimestampMs=");
        sb.append(this.campaignEndTimestampMs);
        sb.append(", screenRatio=");
        sb.append(this.screenRatio);
        sb.append(", movieSize=");
        sb.append(this.movieSize);
        sb.append(", movieLengthMs=");
        sb.append(this.movieLengthMs);
        sb.append(", sdkRedirectType=");
        sb.append(this.sdkRedirectType);
        sb.append(", appUrl='");
        sb.append(this.appUrl);
        sb.append('\'');
        sb.append(", blackListedSlotIds=");
        sb.append(this.blackListedSlotIds);
        sb.append(", whiteListedSlotIds=");
        sb.append(this.whiteListedSlotIds);
        sb.append(", movie=");
        sb.append(this.movie);
        sb.append(", previewImage=");
        sb.append(this.previewImage);
        sb.append(", postviewImage=");
        sb.append(this.postviewImage);
        sb.append(", adParameter='");
        sb.append(this.adParameter);
        sb.append('\'');
        sb.append(", restriction=");
        sb.append(this.restriction);
        sb.append(", advertiserName='");
        sb.append(this.advertiserName);
        sb.append('\'');
        sb.append(", buttonText='");
        sb.append(this.buttonText);
        sb.append('\'');
        sb.append(", slotToConfigIds=");
        sb.append(this.slotToConfigIds);
        sb.append(", configWithIds=");
        sb.append(this.configWithIds);
        sb.append(", extraTrackingBeacons=");
        sb.append(this.extraTrackingBeacons);
        sb.append(", vast=");
        sb.append(this.vast);
        sb.append(", vimpMs=");
        sb.append(this.vimpMs);
        sb.append(", thirdPartyAdFeature=");
        sb.append(this.thirdPartyAdFeature);
        sb.append(", deletedByCachedAdOperation=");
        sb.append(this.deletedByCachedAdOperation);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Bundle of the four full-screen phases held by AdContent.newFullScreenConfig; its toString
     * labels it NewFullScreenConfig after that field. getAdFiles and getResources dereference
     * midConfig and postConfig without null checks, so both must be set, while enterConfig and
     * exitConfig are not read by either walk.
     */
    static final class AdConfig {
        @NonNull
        FullScreenConfigs.EnterConfig enterConfig;
        @NonNull
        FullScreenConfigs.ExitConfig exitConfig;
        @NonNull
        FullScreenConfigs.MidConfig midConfig;
        @NonNull
        FullScreenConfigs.PostConfig postConfig;

        AdConfig() {
        }

        /**
         * Prints the four phases in enter, exit, mid, post order, each through its own toString.
         */
        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("NewFullScreenConfig{");
            sb.append("enterConfig=");
            sb.append(this.enterConfig);
            sb.append(", exitConfig=");
            sb.append(this.exitConfig);
            sb.append(", midConfig=");
            sb.append(this.midConfig);
            sb.append(", postConfig=");
            sb.append(this.postConfig);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Groups the full-screen building blocks: integer-coded enums and the enter, exit, mid and
     * post config classes with their buttons. It has no fields; its no-argument constructor exists
     * only to be callable within the package.
     */
    static final class FullScreenConfigs {

        /**
         * Codes run 0 to 2, with 0 for continuing the sound state from before full screen;
         * ExitSoundSetting shares these three codes and adds a fourth.
         */
        enum EnterSoundSetting {
            CONTINUE_BEFORE_ENTER_FULL_SCREEN(0),
            ENABLE(1),
            DISABLE(2);

            final int code;

            private EnterSoundSetting(int i) {
                this.code = i;
            }

            /**
             * Scans values() in declaration order comparing code; values() returns a new array on
             * each call, so each lookup allocates. For example, fromCode(1) returns ENABLE and
             * fromCode(3) throws UnknownEnumValueException.
             */
            static EnterSoundSetting fromCode(int i) throws UnknownEnumValueException {
                for (EnterSoundSetting enterSoundSetting : values()) {
                    if (enterSoundSetting.code == i) {
                        return enterSoundSetting;
                    }
                }
                throw new UnknownEnumValueException(EnterSoundSetting.class, i);
            }
        }

        /**
         * Codes run 0 to 3; code 3 exists only here and not in EnterSoundSetting, so the two enums
         * cannot be converted to each other by code for that value.
         */
        enum ExitSoundSetting {
            CONTINUE_BEFORE_EXIT_FULL_SCREEN(0),
            ENABLE(1),
            DISABLE(2),
            CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN(3);

            final int code;

            private ExitSoundSetting(int i) {
                this.code = i;
            }

            /**
             * Same scan as the other fromCode methods: fromCode(3) returns
             * CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN and fromCode(4) throws.
             */
            static ExitSoundSetting fromCode(int i) throws UnknownEnumValueException {
                for (ExitSoundSetting exitSoundSetting : values()) {
                    if (exitSoundSetting.code == i) {
                        return exitSoundSetting;
                    }
                }
                throw new UnknownEnumValueException(ExitSoundSetting.class, i);
            }
        }

        /**
         * Codes start at 1, so a code of 0 is rejected by fromCode. getAdFiles and getResources do
         * not consult this value; they read both mid configs whenever they are present.
         */
        enum MidType {
            BUTTON_PLACEMENT_CONFIG(1),
            CUSTOM_LAYOUT_CONFIG(2);

            final int code;

            private MidType(int i) {
                this.code = i;
            }

            static MidType fromCode(int i) throws UnknownEnumValueException {
                for (MidType midType : values()) {
                    if (midType.code == i) {
                        return midType;
                    }
                }
                throw new UnknownEnumValueException(MidType.class, i);
            }
        }

        enum OrientationType {
            FIX_TO_CURRENT_ORIENTATION(0),
            FIX_TO_LANDSCAPE(1),
            FIX_TO_PORTRAIT(2),
            FOLLOW_TO_DEVICE_ORIENTATION(3);

            final int code;

            private OrientationType(int i) {
                this.code = i;
            }

            /**
             * fromCode(2) returns FIX_TO_PORTRAIT; any code outside 0 to 3 throws
             * UnknownEnumValueException.
             */
            static OrientationType fromCode(int i) throws UnknownEnumValueException {
                for (OrientationType orientationType : values()) {
                    if (orientationType.code == i) {
                        return orientationType;
                    }
                }
                throw new UnknownEnumValueException(OrientationType.class, i);
            }
        }

        /**
         * VideoClickType and BlankSpaceClickType declare the same names with the same codes but
         * are distinct types, so a value of one cannot be assigned to a field of the other;
         * converting goes through code and the other type's fromCode.
         */
        enum VideoClickType {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            DISPLAY_ELEMENTS(3);

            final int code;

            private VideoClickType(int i) {
                this.code = i;
            }

            static VideoClickType fromCode(int i) throws UnknownEnumValueException {
                for (VideoClickType videoClickType : values()) {
                    if (videoClickType.code == i) {
                        return videoClickType;
                    }
                }
                throw new UnknownEnumValueException(VideoClickType.class, i);
            }
        }

        /**
         * Same codes as VideoClickType, 0 to 3; placement configs hold one of each and both start
         * as null.
         */
        enum BlankSpaceClickType {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            DISPLAY_ELEMENTS(3);

            final int code;

            private BlankSpaceClickType(int i) {
                this.code = i;
            }

            static BlankSpaceClickType fromCode(int i) throws UnknownEnumValueException {
                for (BlankSpaceClickType blankSpaceClickType : values()) {
                    if (blankSpaceClickType.code == i) {
                        return blankSpaceClickType;
                    }
                }
                throw new UnknownEnumValueException(BlankSpaceClickType.class, i);
            }
        }

        /**
         * Codes run 0 to 9. Codes 1 to 4 are the four corners, and 5 to 9 are the center and
         * middle positions, so numeric order does not follow screen order; TOP_CENTER is 5
         * although it sits between TOP_LEFT and TOP_RIGHT. Codes 0 to 4 match the names and codes
         * of AdContent.LayoutSlot.
         */
        enum Position {
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4),
            TOP_CENTER(5),
            MIDDLE_LEFT(6),
            MIDDLE_CENTER(7),
            MIDDLE_RIGHT(8),
            BOTTOM_CENTER(9);

            final int code;

            private Position(int i) {
                this.code = i;
            }

            /**
             * fromCode(7) returns MIDDLE_CENTER; fromCode(10) throws.
             */
            static Position fromCode(int i) throws UnknownEnumValueException {
                for (Position position : values()) {
                    if (position.code == i) {
                        return position;
                    }
                }
                throw new UnknownEnumValueException(Position.class, i);
            }
        }

        enum DisplayType {
            ALWAYS(1),
            ON_TAP(2);

            final int code;

            private DisplayType(int i) {
                this.code = i;
            }

            static DisplayType fromCode(int i) throws UnknownEnumValueException {
                for (DisplayType displayType : values()) {
                    if (displayType.code == i) {
                        return displayType;
                    }
                }
                throw new UnknownEnumValueException(DisplayType.class, i);
            }
        }

        /**
         * SeekBarLeftElement and SeekBarRightElement share names and codes 1 and 2 but are
         * separate types, so the left and right lists of SeekBarConfig are typed separately and
         * cannot be mixed.
         */
        enum SeekBarLeftElement {
            PAUSE_RESUME(1),
            TOGGLE_SOUND(2);

            final int code;

            private SeekBarLeftElement(int i) {
                this.code = i;
            }

            static SeekBarLeftElement fromCode(int i) throws UnknownEnumValueException {
                for (SeekBarLeftElement seekBarLeftElement : values()) {
                    if (seekBarLeftElement.code == i) {
                        return seekBarLeftElement;
                    }
                }
                throw new UnknownEnumValueException(SeekBarLeftElement.class, i);
            }
        }

        enum SeekBarRightElement {
            PAUSE_RESUME(1),
            TOGGLE_SOUND(2);

            final int code;

            private SeekBarRightElement(int i) {
                this.code = i;
            }

            static SeekBarRightElement fromCode(int i) throws UnknownEnumValueException {
                for (SeekBarRightElement seekBarRightElement : values()) {
                    if (seekBarRightElement.code == i) {
                        return seekBarRightElement;
                    }
                }
                throw new UnknownEnumValueException(SeekBarRightElement.class, i);
            }
        }

        /**
         * Codes 1 to 3; CtaButton holds one as its buttonType. Neither walk reads it, so a button
         * of any type with an image contributes that image.
         */
        enum CtaButtonType {
            EXIT_FULL_SCREEN(1),
            REDIRECT(2),
            REPLAY(3);

            final int code;

            private CtaButtonType(int i) {
                this.code = i;
            }

            static CtaButtonType fromCode(int i) throws UnknownEnumValueException {
                for (CtaButtonType ctaButtonType : values()) {
                    if (ctaButtonType.code == i) {
                        return ctaButtonType;
                    }
                }
                throw new UnknownEnumValueException(CtaButtonType.class, i);
            }
        }

        /**
         * Codes 1 and 2; ElementObject has a field for text and one for an image, and the walks
         * read only resourceOrImage without consulting this type.
         */
        enum ElementObjectType {
            TEXT(1),
            IMAGE(2);

            final int code;

            private ElementObjectType(int i) {
                this.code = i;
            }

            static ElementObjectType fromCode(int i) throws UnknownEnumValueException {
                for (ElementObjectType elementObjectType : values()) {
                    if (elementObjectType.code == i) {
                        return elementObjectType;
                    }
                }
                throw new UnknownEnumValueException(ElementObjectType.class, i);
            }
        }

        /**
         * Post-phase config with a custom layout; its toString uses the same
         * CallToActionButtonPlacementConfig{ label as CallToActionButtonsConfig, so in text dumps
         * the two are told apart by the customLayoutConfig field (this one) or the buttons field
         * (the other).
         */
        static final class CallToActionPlacementConfig {
            @Nullable
            ExitButtonConfig exitButtonConfig;
            @Nullable
            SeekBarConfig seekBarConfig;
            /**
             * getAdFiles and getResources iterate this layout's elements without a null check
             * whenever this config is present, so it must be set.
             */
            @NonNull
            AdContent.LayoutSpec customLayoutConfig;
            @NonNull
            OrientationType orientationType;
            @NonNull
            Boolean swipable;
            /**
             * The Boolean flags without an initializer, such as swipable, stay null until
             * assigned; this one starts as false.
             */
            @NonNull
            Boolean exitFullScreenAfterRedirect = false;
            @Nullable
            VideoClickType videoClickType = null;
            @Nullable
            BlankSpaceClickType blankSpaceClickType = null;
            @Nullable
            TapControlConfig tapControlConfig = null;
            /**
             * Read by both walks as a one-step chain, image then nonSharedResource or
             * sharedResource, after the exit and redirect buttons.
             */
            @Nullable
            ImageSource image = null;
            @Nullable
            RedirectButtonConfig redirectButtonConfig = null;

            CallToActionPlacementConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CallToActionButtonPlacementConfig{");
                sb.append("orientationType=");
                sb.append(this.orientationType);
                sb.append(", swipable=");
                sb.append(this.swipable);
                sb.append(", exitFullScreenAfterRedirect=");
                sb.append(this.exitFullScreenAfterRedirect);
                sb.append(", videoClickType=");
                sb.append(this.videoClickType);
                sb.append(", blankSpaceClickType=");
                sb.append(this.blankSpaceClickType);
                sb.append(", tapControlConfig=");
                sb.append(this.tapControlConfig);
                sb.append(", image=");
                sb.append(this.image);
                sb.append(", exitButtonConfig=");
                sb.append(this.exitButtonConfig);
                sb.append(", redirectButtonConfig=");
                sb.append(this.redirectButtonConfig);
                sb.append(", seekBarConfig=");
                sb.append(this.seekBarConfig);
                sb.append(", customLayoutConfig=");
                sb.append(this.customLayoutConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        static final class SeekBarConfig {
            @Nullable
            List<SeekBarLeftElement> leftElements = new ArrayList<>();
            @Nullable
            List<SeekBarRightElement> rightElements = new ArrayList<>();
            @NonNull
            Boolean seekable;
            @NonNull
            String backgroundColorArgb;
            @NonNull
            DisplayType displayType;
            @NonNull
            Boolean newsSuiteHackUseLargeButton = false;

            SeekBarConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("SeekBarConfig{");
                sb.append("displayType=");
                sb.append(this.displayType);
                sb.append(", backgroundColorArgb=");
                sb.append(this.backgroundColorArgb);
                sb.append(", seekable=");
                sb.append(this.seekable);
                sb.append(", leftElements=");
                sb.append(this.leftElements);
                sb.append(", rightElements=");
                sb.append(this.rightElements);
                sb.append(", newsSuiteHackUseLargeButton=");
                sb.append(this.newsSuiteHackUseLargeButton);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * The two CTA configs are independent nullable fields; both walks read either one when
         * present, regardless of postType.
         */
        static final class PostConfig {
            @NonNull
            PostType postType;
            @Nullable
            CallToActionButtonsConfig callToActionButtonPlacementConfig = null;
            @Nullable
            CallToActionPlacementConfig callToActionPlacementConfig = null;

            PostConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("PostConfig{");
                sb.append("postType=");
                sb.append(this.postType);
                sb.append(", callToActionButtonPlacementConfig=");
                sb.append(this.callToActionButtonPlacementConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Codes 1, 2, 3 and 5; there is no constant with code 4, so fromCode accepts only those
         * four values.
         */
        enum PostType {
            CALL_TO_ACTION(1),
            EXIT_FULL_SCREEN(2),
            REPLAY(3),
            CUSTOM_LAYOUT(5);

            final int code;

            private PostType(int i) {
                this.code = i;
            }

            static PostType fromCode(int i) throws UnknownEnumValueException {
                for (PostType postType : values()) {
                    if (postType.code == i) {
                        return postType;
                    }
                }
                throw new UnknownEnumValueException(PostType.class, i);
            }
        }

        /**
         * buttons starts as an empty list. getAdFiles and getResources read this config's exit
         * button, redirect button and image, and the entries in buttons.
         */
        static final class CallToActionButtonsConfig {
            @Nullable
            List<CtaButton> buttons = new ArrayList<>();
            @Nullable
            ExitButtonConfig exitButtonConfig;
            @Nullable
            RedirectButtonConfig redirectButtonConfig;
            @Nullable
            SeekBarConfig seekBarConfig;
            @NonNull
            OrientationType orientationType;
            @NonNull
            Boolean swipable;
            /**
             * Starts false rather than null, the same default as the other placement configs.
             */
            @NonNull
            Boolean exitFullScreenAfterRedirect = false;
            @Nullable
            VideoClickType videoClickType = null;
            @Nullable
            BlankSpaceClickType blankSpaceClickType = null;
            @Nullable
            TapControlConfig tapControlConfig = null;
            @Nullable
            ImageSource image = null;

            CallToActionButtonsConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CallToActionButtonPlacementConfig{");
                sb.append("orientationType=");
                sb.append(this.orientationType);
                sb.append(", swipable=");
                sb.append(this.swipable);
                sb.append(", exitFullScreenAfterRedirect=");
                sb.append(this.exitFullScreenAfterRedirect);
                sb.append(", blankSpaceClickType=");
                sb.append(this.blankSpaceClickType);
                sb.append(", buttons=");
                sb.append(this.buttons);
                sb.append(", tapControlConfig=");
                sb.append(this.tapControlConfig);
                sb.append(", image=");
                sb.append(this.image);
                sb.append(", exitButtonConfig=");
                sb.append(this.exitButtonConfig);
                sb.append(", redirectButtonConfig=");
                sb.append(this.redirectButtonConfig);
                sb.append(", seekBarConfig=");
                sb.append(this.seekBarConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * One call-to-action button; both walks dereference object directly, so it must be set,
         * while size and buttonType are only printed by toString here.
         */
        static final class CtaButton {
            @NonNull
            CtaButtonType buttonType;
            @NonNull
            ElementObject object;
            @NonNull
            ElementSize size;

            CtaButton() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CtaButton{");
                sb.append("buttonType=");
                sb.append(this.buttonType);
                sb.append(", object=");
                sb.append(this.object);
                sb.append(", size=");
                sb.append(this.size);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Holds two optional mid-phase variants side by side plus midType; both walks read both
         * variants when present, so midType does not limit which files or resources are collected.
         */
        static final class MidConfig {
            @Nullable
            MidButtonPlacementConfig midButtonPlacementConfig = null;
            @NonNull
            MidType midType;
            @Nullable
            MidButtonPlacementWithLayoutConfig midCustomLayoutConfig = null;

            MidConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("MidConfig{");
                sb.append("midType=");
                sb.append(this.midType);
                sb.append(", midButtonPlacementConfig=");
                sb.append(this.midButtonPlacementConfig);
                sb.append(", midCustomLayoutConfig=");
                sb.append(this.midCustomLayoutConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Mid-phase config with exit, redirect and sound-toggle buttons and a seek bar; its field
         * set matches MidButtonPlacementWithLayoutConfig except for the layout.
         */
        static final class MidButtonPlacementConfig {
            @Nullable
            ExitButtonConfig exitButtonConfig;
            @Nullable
            SeekBarConfig seekBarConfig;
            @Nullable
            ToggleSoundButtonConfig toggleSoundButtonConfig;
            @NonNull
            OrientationType orientationType;
            @NonNull
            Boolean swipable;
            @NonNull
            Boolean exitFullScreenAfterRedirect = false;
            @Nullable
            VideoClickType videoClickType = null;
            @Nullable
            BlankSpaceClickType blankSpaceClickType = null;
            @Nullable
            TapControlConfig tapControlConfig = null;
            @Nullable
            RedirectButtonConfig redirectButtonConfig = null;

            MidButtonPlacementConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("MidButtonPlacementConfig{");
                sb.append("orientationType=");
                sb.append(this.orientationType);
                sb.append(", swipable=");
                sb.append(this.swipable);
                sb.append(", exitFullScreenAfterRedirect=");
                sb.append(this.exitFullScreenAfterRedirect);
                sb.append(", videoClickType=");
                sb.append(this.videoClickType);
                sb.append(", blankSpaceClickType=");
                sb.append(this.blankSpaceClickType);
                sb.append(", tapControlConfig=");
                sb.append(this.tapControlConfig);
                sb.append(", exitButtonConfig=");
                sb.append(this.exitButtonConfig);
                sb.append(", redirectButtonConfig=");
                sb.append(this.redirectButtonConfig);
                sb.append(", toggleSoundButtonConfig=");
                sb.append(this.toggleSoundButtonConfig);
                sb.append(", seekBarConfig=");
                sb.append(this.seekBarConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        static final class MidButtonPlacementWithLayoutConfig {
            @Nullable
            ExitButtonConfig exitButtonConfig;
            @Nullable
            SeekBarConfig seekBarConfig;
            /**
             * Dereferenced by both walks without a null check whenever this config is present.
             */
            @NonNull
            AdContent.LayoutSpec customLayoutConfig;
            @Nullable
            ToggleSoundButtonConfig toggleSoundButtonConfig;
            @NonNull
            OrientationType orientationType;
            @NonNull
            Boolean swipable;
            @NonNull
            Boolean exitFullScreenAfterRedirect = false;
            @Nullable
            VideoClickType videoClickType = null;
            @Nullable
            BlankSpaceClickType blankSpaceClickType = null;
            @Nullable
            TapControlConfig tapControlConfig = null;
            @Nullable
            RedirectButtonConfig redirectButtonConfig = null;

            MidButtonPlacementWithLayoutConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("MidButtonPlacementConfig{");
                sb.append("orientationType=");
                sb.append(this.orientationType);
                sb.append(", swipable=");
                sb.append(this.swipable);
                sb.append(", exitFullScreenAfterRedirect=");
                sb.append(this.exitFullScreenAfterRedirect);
                sb.append(", videoClickType=");
                sb.append(this.videoClickType);
                sb.append(", blankSpaceClickType=");
                sb.append(this.blankSpaceClickType);
                sb.append(", tapControlConfig=");
                sb.append(this.tapControlConfig);
                sb.append(", exitButtonConfig=");
                sb.append(this.exitButtonConfig);
                sb.append(", redirectButtonConfig=");
                sb.append(this.redirectButtonConfig);
                sb.append(", toggleSoundButtonConfig=");
                sb.append(this.toggleSoundButtonConfig);
                sb.append(", seekBarConfig=");
                sb.append(this.seekBarConfig);
                sb.append(", customLayoutConfig=");
                sb.append(this.customLayoutConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Enter-phase settings; neither walk reads it, and both fields have no defaults.
         */
        static final class EnterConfig {
            @NonNull
            Boolean continuePlaying;
            @NonNull
            EnterSoundSetting soundConfig;

            EnterConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("EnterConfig{");
                sb.append("continuePlaying=");
                sb.append(this.continuePlaying);
                sb.append(", soundConfig=");
                sb.append(this.soundConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Exit-phase settings with a single sound setting and no default.
         */
        static final class ExitConfig {
            @NonNull
            ExitSoundSetting soundConfig;

            ExitConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ExitConfig{");
                sb.append("soundConfig=");
                sb.append(this.soundConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Exit button; position, object, size and displayType all have no defaults, and the walks
         * dereference object directly.
         */
        static final class ExitButtonConfig {
            @NonNull
            Position position;
            @NonNull
            ElementObject object;
            @NonNull
            ElementSize size;
            @NonNull
            DisplayType displayType;

            ExitButtonConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ExitButtonConfig{");
                sb.append("position=");
                sb.append(this.position);
                sb.append(", size=");
                sb.append(this.size);
                sb.append(", displayType=");
                sb.append(this.displayType);
                sb.append(", object=");
                sb.append(this.object);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Same four fields as ExitButtonConfig, kept as a separate type so exit and redirect
         * buttons cannot be swapped by assignment.
         */
        static final class RedirectButtonConfig {
            @NonNull
            Position position;
            @NonNull
            ElementObject object;
            @NonNull
            ElementSize size;
            @NonNull
            DisplayType displayType;

            RedirectButtonConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("RedirectButtonConfig{");
                sb.append("position=");
                sb.append(this.position);
                sb.append(", size=");
                sb.append(this.size);
                sb.append(", displayType=");
                sb.append(this.displayType);
                sb.append(", object=");
                sb.append(this.object);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Sound toggle with one ElementObject per state; both walks read enabledObject before
         * disabledObject and dereference both without null checks.
         */
        static final class ToggleSoundButtonConfig {
            @NonNull
            ElementObject disabledObject;
            @NonNull
            ElementObject enabledObject;
            @NonNull
            Position position;
            @NonNull
            ElementSize size;
            @NonNull
            DisplayType displayType;

            ToggleSoundButtonConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ToggleSoundButtonConfig{");
                sb.append("position=");
                sb.append(this.position);
                sb.append(", size=");
                sb.append(this.size);
                sb.append(", displayType=");
                sb.append(this.displayType);
                sb.append(", enabledObject=");
                sb.append(this.enabledObject);
                sb.append(", disabledObject=");
                sb.append(this.disabledObject);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * visibleByDefault has no default, while the two hide delays start null; toString prints a
         * null delay as the text null.
         */
        static final class TapControlConfig {
            @NonNull
            Boolean visibleByDefault;
            @Nullable
            Integer hideAfterBeginningMs = null;
            @Nullable
            Integer hideWhenIdleMs = null;

            TapControlConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("TapControlConfig{");
                sb.append("visibleByDefault=");
                sb.append(this.visibleByDefault);
                sb.append(", hideAfterBeginningMs=");
                sb.append(this.hideAfterBeginningMs);
                sb.append(", hideWhenIdleMs=");
                sb.append(this.hideWhenIdleMs);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * objectType has no annotation and no initializer, so it is null until set; text and
         * resourceOrImage start null and either may be filled.
         */
        static final class ElementObject {
            @Nullable
            ElementText text = null;
            /**
             * The only field of this class that the walks read.
             */
            @Nullable
            ImageSource resourceOrImage = null;
            ElementObjectType objectType;

            ElementObject() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ElementObject{");
                sb.append("objectType=");
                sb.append(this.objectType);
                sb.append(", text=");
                sb.append(this.text);
                sb.append(", resourceOrImage=");
                sb.append(this.resourceOrImage);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Four boxed Doubles with no defaults, split into portrait and landscape width and aspect
         * ratio; toString prints width before aspect ratio for each orientation.
         */
        static final class ElementSize {
            @NonNull
            Double portraitAspectRatio;
            @NonNull
            Double portraitWidth;
            @NonNull
            Double landscapeAspectRatio;
            @NonNull
            Double landscapeWidth;

            ElementSize() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ElementSize{");
                sb.append("portraitWidth=");
                sb.append(this.portraitWidth);
                sb.append(", portraitAspectRatio=");
                sb.append(this.portraitAspectRatio);
                sb.append(", landscapeWidth=");
                sb.append(this.landscapeWidth);
                sb.append(", landscapeAspectRatio=");
                sb.append(this.landscapeAspectRatio);
                sb.append('}');
                return sb.toString();
            }
        }

        static final class ElementText {
            @NonNull
            String buttonText;
            @NonNull
            String buttonTextColor;
            @NonNull
            String backgroundColorArgb;

            ElementText() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ElementText{");
                sb.append("backgroundColorArgb='");
                sb.append(this.backgroundColorArgb);
                sb.append('\'');
                sb.append(", buttonText='");
                sb.append(this.buttonText);
                sb.append('\'');
                sb.append(", buttonTextColor='");
                sb.append(this.buttonTextColor);
                sb.append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        FullScreenConfigs() {
        }
    }

    /**
     * Extends Exception, so it is checked: each fromCode method declares it and its callers must
     * catch or declare it.
     */
    static final class UnknownEnumValueException extends Exception {
        UnknownEnumValueException(Class<? extends Enum<?>> cls, int i) {
            // The message uses the binary class name, so nested enums show with '$'. For example,
            // PostType.fromCode(4) gives "Unknown
            // com.elvovia.ad.AdData$FullScreenConfigs$PostType: 4".
            super(String.format("Unknown %s: %d", cls.getName(), Integer.valueOf(i)));
        }
    }

    /**
     * Codes 0 to 3; AdData.sdkRedirectType starts at REDIRECT_IN_BROWSER, code 0.
     */
    enum SdkRedirectType {
        REDIRECT_IN_BROWSER(0),
        REDIRECT_IN_WEBVIEW(1),
        BEACON(2),
        REDIRECT_TO_APP(3);

        final int code;

        private SdkRedirectType(int i) {
            this.code = i;
        }

        /**
         * fromCode(3) returns REDIRECT_TO_APP; fromCode(4) or a negative code throws.
         */
        static SdkRedirectType fromCode(int i) throws UnknownEnumValueException {
            for (SdkRedirectType sdkRedirectType : values()) {
                if (sdkRedirectType.code == i) {
                    return sdkRedirectType;
                }
            }
            throw new UnknownEnumValueException(SdkRedirectType.class, i);
        }
    }

    /**
     * One config entry of the ad with many optional sub-configs, all starting null except
     * configId, which is unset. The walks read postMovieConfig, interstitialPortraitConfig,
     * inFeedConfig, bounceConfig, customLayoutConfig and newFullScreenConfig; midMovieConfig,
     * interstitialLandscapeConfig, w320H180Config and w300H250Config are only printed by toString.
     */
    static final class AdContent {
        /**
         * Boxed with no default, so it is null until set; AdTarget.configId is a primitive int
         * instead.
         */
        @NonNull
        Integer configId;
        @Nullable
        OverlayInfo midMovieConfig = null;
        @Nullable
        ReplayInfo postMovieConfig = null;
        @Nullable
        AdConfig newFullScreenConfig;
        @Nullable
        InterstitialLandscapeConfig interstitialLandscapeConfig = null;
        @Nullable
        InterstitialPortraitConfig interstitialPortraitConfig = null;
        @Nullable
        AdCreative inFeedConfig = null;
        @Nullable
        BounceConfig bounceConfig = null;
        @Nullable
        W320H180Config w320H180Config = null;
        @Nullable
        W300H250Config w300H250Config = null;
        @Nullable
        LayoutSpec customLayoutConfig = null;

        /**
         * Codes 0 to 4 match PlaybackAction name for name; this enum adds REPLAY, CLOSE and
         * OPEN_URL as codes 5 to 7. AdAction uses it for its clickType.
         */
        enum AdActionType {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            PLAY_IN_FULLSCREEN(3),
            TOGGLE_SOUND(4),
            REPLAY(5),
            CLOSE(6),
            OPEN_URL(7);

            final int code;

            private AdActionType(int i) {
                this.code = i;
            }

            /**
             * fromCode(7) returns OPEN_URL; PlaybackAction.fromCode(7) would throw, so the two
             * enums are not interchangeable above code 4.
             */
            static AdActionType fromCode(int i) throws UnknownEnumValueException {
                for (AdActionType adActionType : values()) {
                    if (adActionType.code == i) {
                        return adActionType;
                    }
                }
                throw new UnknownEnumValueException(AdActionType.class, i);
            }
        }

        /**
         * Codes 0 to 2; AnimationConfig starts with NONE.
         */
        enum EffectType {
            NONE(0),
            FADE_IN(1),
            SCALE(2);

            final int code;

            private EffectType(int i) {
                this.code = i;
            }

            static EffectType fromCode(int i) throws UnknownEnumValueException {
                for (EffectType effectType : values()) {
                    if (effectType.code == i) {
                        return effectType;
                    }
                }
                throw new UnknownEnumValueException(EffectType.class, i);
            }
        }

        /**
         * Codes 0 to 3. ReplayInfo holds optional osPrompt, htmlPrompt and lastFrame fields
         * alongside this type, and getResources reads htmlPrompt without checking this value.
         */
        enum PromptType {
            NONE(0),
            OS_PROMPT(1),
            HTML_PROMPT(2),
            LAST_FRAME(3);

            final int code;

            private PromptType(int i) {
                this.code = i;
            }

            static PromptType fromCode(int i) throws UnknownEnumValueException {
                for (PromptType promptType : values()) {
                    if (promptType.code == i) {
                        return promptType;
                    }
                }
                throw new UnknownEnumValueException(PromptType.class, i);
            }
        }

        /**
         * Codes 0 to 2; ReplayInfo holds one as postMovieEventType with no default.
         */
        enum ReplayMode {
            NONE(0),
            REPLAY_WITH_BEACON(1),
            REPLAY_WITHOUT_BEACON(2);

            final int code;

            private ReplayMode(int i) {
                this.code = i;
            }

            static ReplayMode fromCode(int i) throws UnknownEnumValueException {
                for (ReplayMode replayMode : values()) {
                    if (replayMode.code == i) {
                        return replayMode;
                    }
                }
                throw new UnknownEnumValueException(ReplayMode.class, i);
            }
        }

        /**
         * Codes 0 to 4, the same as the first five AdActionType constants; CountdownInfo starts
         * with NONE.
         */
        enum PlaybackAction {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            PLAY_IN_FULLSCREEN(3),
            TOGGLE_SOUND(4);

            final int code;

            private PlaybackAction(int i) {
                this.code = i;
            }

            static PlaybackAction fromCode(int i) throws UnknownEnumValueException {
                for (PlaybackAction playbackAction : values()) {
                    if (playbackAction.code == i) {
                        return playbackAction;
                    }
                }
                throw new UnknownEnumValueException(PlaybackAction.class, i);
            }
        }

        /**
         * Codes 0 to 3; codes 1 to 3 use the same names as TimeRangeType codes 1 to 3, but this
         * enum adds NONE at 0, which TimeRangeType does not have.
         */
        enum ShowType {
            NONE(0),
            ALL_TIME(1),
            AFTER_VIEW_THROUGH(2),
            BEFORE_VIEW_THROUGH(3);

            final int code;

            private ShowType(int i) {
                this.code = i;
            }

            static ShowType fromCode(int i) throws UnknownEnumValueException {
                for (ShowType showType : values()) {
                    if (showType.code == i) {
                        return showType;
                    }
                }
                throw new UnknownEnumValueException(ShowType.class, i);
            }
        }

        /**
         * Codes 0 to 4 with the same names and codes as the first five Position constants, but a
         * separate type.
         */
        enum LayoutSlot {
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4);

            final int code;

            private LayoutSlot(int i) {
                this.code = i;
            }

            static LayoutSlot fromCode(int i) throws UnknownEnumValueException {
                for (LayoutSlot layoutSlot : values()) {
                    if (layoutSlot.code == i) {
                        return layoutSlot;
                    }
                }
                throw new UnknownEnumValueException(LayoutSlot.class, i);
            }
        }

        /**
         * Both positions start at NONE rather than null; its toString labels it MidMovieConfig,
         * after the AdContent field that holds it.
         */
        static final class OverlayInfo {
            @NonNull
            LayoutSlot infoIconPosition = LayoutSlot.NONE;
            @NonNull
            LayoutSlot countDownPosition = LayoutSlot.NONE;

            OverlayInfo() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("MidMovieConfig{");
                sb.append("infoIconPosition=");
                sb.append(this.infoIconPosition);
                sb.append(", countDownPosition=");
                sb.append(this.countDownPosition);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Post-movie settings; toString labels it PostMovieConfig and prints htmlPrompt and
         * lastFrame but not osPrompt. Only htmlPrompt is read by getResources.
         */
        static final class ReplayInfo {
            @NonNull
            PromptType postMovieLayoutType;
            @Nullable
            OsPrompt osPrompt = null;
            @Nullable
            HtmlContent htmlPrompt = null;
            @Nullable
            LastFrame lastFrame = null;
            @NonNull
            ReplayMode postMovieEventType;

            ReplayInfo() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("PostMovieConfig{");
                sb.append("postMovieEventType=");
                sb.append(this.postMovieEventType);
                sb.append(", postMovieLayoutType=");
                sb.append(this.postMovieLayoutType);
                sb.append(", htmlPrompt=");
                sb.append(this.htmlPrompt);
                sb.append(", lastFrame=");
                sb.append(this.lastFrame);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * titleText and descriptionText carry no annotation and no default; the two button texts
         * are nullable and start null.
         */
        static final class OsPrompt {
            @Nullable
            String backButtonText = null;
            String descriptionText;
            @Nullable
            String installButtonText = null;
            String titleText;

            OsPrompt() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("OsPrompt{");
                sb.append("titleText='");
                sb.append(this.titleText);
                sb.append('\'');
                sb.append(", descriptionText='");
                sb.append(this.descriptionText);
                sb.append('\'');
                sb.append(", installButtonText='");
                sb.append(this.installButtonText);
                sb.append('\'');
                sb.append(", backButtonText='");
                sb.append(this.backButtonText);
                sb.append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * clickArea, width and height have no defaults, while imageArea is optional and starts
         * null.
         */
        static final class LastFrame {
            @Nullable
            RectangleArea imageArea = null;
            @NonNull
            RectangleArea clickArea;
            @NonNull
            Integer height;
            @NonNull
            Integer width;

            LastFrame() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("LastFrame{");
                sb.append("width=");
                sb.append(this.width);
                sb.append(", height=");
                sb.append(this.height);
                sb.append(", imageArea=");
                sb.append(this.imageArea);
                sb.append(", clickArea=");
                sb.append(this.clickArea);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Used both as a post-movie HTML prompt and as the html of a layout object; getResources
         * null-checks sharedResources in both places, so a null list is tolerated there even
         * though it starts empty. toString labels it HtmlPrompt in either use.
         */
        static final class HtmlContent {
            @NonNull
            String html;
            @NonNull
            String layoutPatternId;
            @Nullable
            List<AdResource> sharedResources = new ArrayList<>();
            @NonNull
            Integer width;
            @NonNull
            Integer height;

            HtmlContent() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("HtmlPrompt{");
                sb.append("layoutPatternId=");
                sb.append(this.layoutPatternId);
                sb.append(", width=");
                sb.append(this.width);
                sb.append(", height=");
                sb.append(this.height);
                sb.append(", sharedResources=");
                sb.append(this.sharedResources);
                sb.append(", html='");
                sb.append(this.html);
                sb.append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Four boxed Integers, position then size, with no defaults.
         */
        static final class RectangleArea {
            @NonNull
            Integer x;
            @NonNull
            Integer y;
            @NonNull
            Integer width;
            @NonNull
            Integer height;

            RectangleArea() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("RectangleArea{");
                sb.append("x=");
                sb.append(this.x);
                sb.append(", y=");
                sb.append(this.y);
                sb.append(", width=");
                sb.append(this.width);
                sb.append(", height=");
                sb.append(this.height);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * effectType starts at NONE and the length and color start null; toString labels it
         * PreMovieConfig, after the interstitial fields that hold it.
         */
        static final class AnimationConfig {
            @NonNull
            EffectType effectType = EffectType.NONE;
            @Nullable
            Long lengthMs = null;
            @Nullable
            String color = null;

            AnimationConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("PreMovieConfig{");
                sb.append("effectType=");
                sb.append(this.effectType);
                sb.append(", lengthMs=");
                sb.append(this.lengthMs);
                sb.append(", color='");
                sb.append(this.color);
                sb.append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Its sharedResources list is passed to addAll by getResources without a null check
         * whenever an interstitial portrait config holds this popup, so the list must stay
         * non-null. toString labels it PopupInterstitialConfig.
         */
        static final class PopupConfig {
            @NonNull
            String backgroundImageUrl;
            @NonNull
            String buttonText;
            @NonNull
            String clickableButtonImageUrl;
            @NonNull
            String clickableButtonTextColor;
            @NonNull
            Integer designId;
            @NonNull
            String notClickableButtonImageUrl;
            @NonNull
            String notClickableButtonTextColor;
            @NonNull
            List<AdResource> sharedResources = new ArrayList();

            PopupConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("PopupInterstitialConfig{");
                sb.append("designId=");
                sb.append(this.designId);
                sb.append(", backgroundImageUrl='");
                sb.append(this.backgroundImageUrl);
                sb.append('\'');
                sb.append(", notClickableButtonImageUrl='");
                sb.append(this.notClickableButtonImageUrl);
                sb.append('\'');
                sb.append(", clickableButtonImageUrl='");
                sb.append(this.clickableButtonImageUrl);
                sb.append('\'');
                sb.append(", buttonText='");
                sb.append(this.buttonText);
                sb.append('\'');
                sb.append(", notClickableButtonTextColor='");
                sb.append(this.notClickableButtonTextColor);
                sb.append('\'');
                sb.append(", clickableButtonTextColor='");
                sb.append(this.clickableButtonTextColor);
                sb.append('\'');
                sb.append(", sharedResources=");
                sb.append(this.sharedResources);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * All three ShowType fields start at NONE and all three ratios start at 0.09375, so a
         * config that sets only one button keeps the defaults for the other two.
         */
        static final class ControlButtonConfig {
            @NonNull
            ShowType showCloseButtonType = ShowType.NONE;
            @NonNull
            ShowType showReplayButtonType = ShowType.NONE;
            @NonNull
            ShowType showSoundButtonType = ShowType.NONE;
            @NonNull
            Double closeButtonRatio = Double.valueOf(0.09375d);
            @NonNull
            Double replayButtonRatio = Double.valueOf(0.09375d);
            @NonNull
            Double soundButtonRatio = Double.valueOf(0.09375d);

            ControlButtonConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ControlButtonConfig{");
                sb.append("showCloseButtonType=");
                sb.append(this.showCloseButtonType);
                sb.append(", showReplayButtonType=");
                sb.append(this.showReplayButtonType);
                sb.append(", showSoundButtonType=");
                sb.append(this.showSoundButtonType);
                sb.append(", closeButtonRatio=");
                sb.append(this.closeButtonRatio);
                sb.append(", replayButtonRatio=");
                sb.append(this.replayButtonRatio);
                sb.append(", soundButtonRatio=");
                sb.append(this.soundButtonRatio);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * clickType starts at NONE and enablePlaytimeMs at 0 rather than null; toString labels it
         * ClickConfig, after the fields that hold it.
         */
        static final class CountdownInfo {
            @NonNull
            PlaybackAction clickType = PlaybackAction.NONE;
            @NonNull
            Integer enablePlaytimeMs = 0;

            CountdownInfo() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ClickConfig{");
                sb.append("clickType=");
                sb.append(this.clickType);
                sb.append(", enablePlaytimeMs=");
                sb.append(this.enablePlaytimeMs);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * objects and clicks start as empty lists. Both walks iterate objects without a null
         * check, so it must stay non-null; clicks is not read by either walk. toString labels it
         * CustomLayoutConfig.
         */
        static final class LayoutSpec {
            @NonNull
            List<LayoutElement> objects = new ArrayList<>();
            @NonNull
            Integer width;
            @NonNull
            Integer height;
            @NonNull
            List<AdAction> clicks = new ArrayList();

            LayoutSpec() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CustomLayoutConfig{");
                sb.append("width=");
                sb.append(this.width);
                sb.append(", height=");
                sb.append(this.height);
                sb.append(", objects=");
                sb.append(this.objects);
                sb.append(", clicks=");
                sb.append(this.clicks);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Three optional settings with no initializers, so all start null; unlike the portrait
         * variant it has no popup and contributes nothing to getResources.
         */
        static final class InterstitialLandscapeConfig {
            @Nullable
            ControlButtonConfig controlButtonConfig;
            @Nullable
            CountdownInfo clickConfig;
            @Nullable
            AnimationConfig preMovieConfig;

            InterstitialLandscapeConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("InterstitialLandscapeConfig{");
                sb.append("controlButtonConfig=");
                sb.append(this.controlButtonConfig);
                sb.append(", clickConfig=");
                sb.append(this.clickConfig);
                sb.append(", preMovieConfig=");
                sb.append(this.preMovieConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Same three settings as the landscape variant plus popupInterstitialConfig, the only part
         * read by getResources.
         */
        static final class InterstitialPortraitConfig {
            @Nullable
            ControlButtonConfig controlButtonConfig;
            @Nullable
            CountdownInfo clickConfig;
            @Nullable
            AnimationConfig preMovieConfig;
            @Nullable
            PopupConfig popupInterstitialConfig;

            InterstitialPortraitConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("InterstitialPortraitConfig{");
                sb.append("controlButtonConfig=");
                sb.append(this.controlButtonConfig);
                sb.append(", clickConfig=");
                sb.append(this.clickConfig);
                sb.append(", preMovieConfig=");
                sb.append(this.preMovieConfig);
                sb.append(", popupInterstitialConfig=");
                sb.append(this.popupInterstitialConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Held by AdContent.inFeedConfig and labelled InFeedConfig by toString. Its
         * sharedResources list is null-checked by getResources; size, movie position and html have
         * no defaults.
         */
        static final class AdCreative {
            @Nullable
            ControlButtonConfig controlButtonConfig;
            @NonNull
            Integer height;
            @NonNull
            Integer movieX;
            @NonNull
            Integer movieY;
            @Nullable
            List<AdResource> sharedResources = new ArrayList<>();
            @NonNull
            Integer width;
            @Nullable
            CountdownInfo clickConfig = null;
            @Nullable
            String descriptionText = null;
            @Nullable
            String buttonText = null;
            @NonNull
            String html;

            AdCreative() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("InFeedConfig{");
                sb.append("controlButtonConfig=");
                sb.append(this.controlButtonConfig);
                sb.append(", clickConfig=");
                sb.append(this.clickConfig);
                sb.append(", width=");
                sb.append(this.width);
                sb.append(", height=");
                sb.append(this.height);
                sb.append(", descriptionText='");
                sb.append(this.descriptionText);
                sb.append('\'');
                sb.append(", buttonText='");
                sb.append(this.buttonText);
                sb.append('\'');
                sb.append(", movieX=");
                sb.append(this.movieX);
                sb.append(", movieY=");
                sb.append(this.movieY);
                sb.append(", sharedResources=");
                sb.append(this.sharedResources);
                sb.append(", html='");
                sb.append(this.html);
                sb.append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Its sharedResources list is added by getResources without a null check, so it must stay
         * non-null; clickConfig and bgColor start null.
         */
        static final class BounceConfig {
            @Nullable
            ControlButtonConfig controlButtonConfig;
            @NonNull
            String buttonText;
            @NonNull
            String clickableButtonImageUrl;
            @NonNull
            String clickableButtonTextColor;
            @NonNull
            Integer designId;
            @NonNull
            String notClickableButtonImageUrl;
            @NonNull
            String notClickableButtonTextColor;
            @NonNull
            List<AdResource> sharedResources = new ArrayList();
            @Nullable
            CountdownInfo clickConfig = null;
            @Nullable
            String bgColor = null;

            BounceConfig() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("BounceConfig{");
                sb.append("controlButtonConfig=");
                sb.append(this.controlButtonConfig);
                sb.append(", clickConfig=");
                sb.append(this.clickConfig);
                sb.append(", designId=");
                sb.append(this.designId);
                sb.append(", bgColor='");
                sb.append(this.bgColor);
                sb.append('\'');
                sb.append(", notClickableButtonImageUrl='");
                sb.append(this.notClickableButtonImageUrl);
                sb.append('\'');
                sb.append(", clickableButtonImageUrl='");
                sb.append(this.clickableButtonImageUrl);
                sb.append('\'');
                sb.append(", buttonText='");
                sb.append(this.buttonText);
                sb.append('\'');
                sb.append(", notClickableButtonTextColor='");
                sb.append(this.notClickableButtonTextColor);
                sb.append('\'');
                sb.append(", clickableButtonTextColor='");
                sb.append(this.clickableButtonTextColor);
                sb.append('\'');
                sb.append(", sharedResources=");
                sb.append(this.sharedResources);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Two optional settings, both null until set; neither walk reads this config.
         */
        static final class W300H250Config {
            @Nullable
            CountdownInfo clickConfig;
            @Nullable
            ControlButtonConfig controlButtonConfig;

            W300H250Config() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("W300H250Config{");
                sb.append("controlButtonConfig=");
                sb.append(this.controlButtonConfig);
                sb.append(", clickConfig=");
                sb.append(this.clickConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Same two settings as W300H250Config, kept as a separate type; neither walk reads it.
         */
        static final class W320H180Config {
            @Nullable
            CountdownInfo clickConfig;
            @Nullable
            ControlButtonConfig controlButtonConfig;

            W320H180Config() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("W320H180Config{");
                sb.append(", controlButtonConfig=");
                sb.append(this.controlButtonConfig);
                sb.append(", clickConfig=");
                sb.append(this.clickConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Codes 1 to 5; LayoutObject holds one as objectType next to the payload fields, and the
         * walks pick payloads by their presence, not by this value.
         */
        enum ElementType {
            TEXT(1),
            IMAGE(2),
            MOVIE(3),
            HTML(4),
            ANIMATED_IMAGE(5);

            final int code;

            private ElementType(int i) {
                this.code = i;
            }

            static ElementType fromCode(int i) throws UnknownEnumValueException {
                for (ElementType elementType : values()) {
                    if (elementType.code == i) {
                        return elementType;
                    }
                }
                throw new UnknownEnumValueException(ElementType.class, i);
            }
        }

        /**
         * Codes 1 to 3; TextStyle starts with CENTER.
         */
        enum TextGravity {
            CENTER(1),
            START(2),
            END(3);

            final int code;

            private TextGravity(int i) {
                this.code = i;
            }

            static TextGravity fromCode(int i) throws UnknownEnumValueException {
                for (TextGravity textGravity : values()) {
                    if (textGravity.code == i) {
                        return textGravity;
                    }
                }
                throw new UnknownEnumValueException(TextGravity.class, i);
            }
        }

        /**
         * gravity starts at CENTER and isRenderFrame at true; text, the two colors and background
         * have no defaults, and fontSize and tvsHackHorizontalSpace start null. toString labels it
         * CustomLayoutObjectText.
         */
        static final class TextStyle {
            @NonNull
            String backgroundColorArgb;
            @NonNull
            TextGravity gravity = TextGravity.CENTER;
            @NonNull
            boolean isRenderFrame = true;
            @NonNull
            String text;
            @NonNull
            String textColorArgb;
            @Nullable
            Integer fontSize = null;
            @Nullable
            Integer tvsHackHorizontalSpace = null;

            TextStyle() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CustomLayoutObjectText{");
                sb.append("text='");
                sb.append(this.text);
                sb.append('\'');
                sb.append(", textColorArgb='");
                sb.append(this.textColorArgb);
                sb.append('\'');
                sb.append(", backgroundColorArgb='");
                sb.append(this.backgroundColorArgb);
                sb.append('\'');
                sb.append(", gravity='");
                sb.append(this.gravity);
                sb.append('\'');
                sb.append(", isRenderFrame='");
                sb.append(this.isRenderFrame);
                sb.append('\'');
                sb.append(", fontSize='");
                sb.append(this.fontSize);
                sb.append('\'');
                sb.append(", tvsHackHorizontalSpace=");
                sb.append(this.tvsHackHorizontalSpace);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Crop rectangle held by MovieObject.cropConfig; four boxed Integers with no defaults.
         * toString labels it CustomLayoutObjectMovieCropConfig.
         */
        static final class ImageCrop {
            @NonNull
            Integer height;
            @NonNull
            Integer width;
            @NonNull
            Integer x;
            @NonNull
            Integer y;

            ImageCrop() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CustomLayoutObjectMovieCropConfig{");
                sb.append("x=");
                sb.append(this.x);
                sb.append(", y=");
                sb.append(this.y);
                sb.append(", width=");
                sb.append(this.width);
                sb.append(", height=");
                sb.append(this.height);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Its only field is an optional crop rectangle, which has no initializer and so starts
         * null.
         */
        static final class MovieObject {
            @Nullable
            ImageCrop cropConfig;

            MovieObject() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CustomLayoutObjectMovie{");
                sb.append("cropConfig=");
                sb.append(this.cropConfig);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Can carry an animation, HTML, text, movie settings and a single image at once; the walks
         * read resourceOrImage, animatedImage and html whenever present, whatever objectType says.
         * toString prints the other payloads but not animatedImage.
         */
        static final class LayoutObject {
            @Nullable
            AnimatedImage animatedImage;
            @Nullable
            HtmlContent html;
            @Nullable
            TextStyle text;
            @Nullable
            MovieObject movie = null;
            @NonNull
            ElementType objectType;
            @Nullable
            ImageSource resourceOrImage = null;

            LayoutObject() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CustomLayoutObject{");
                sb.append("objectType=");
                sb.append(this.objectType);
                sb.append(", text=");
                sb.append(this.text);
                sb.append(", resourceOrImage=");
                sb.append(this.resourceOrImage);
                sb.append(", movie=");
                sb.append(this.movie);
                sb.append(", html=");
                sb.append(this.html);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * periodMs and repeated have no defaults; images starts empty and is iterated by both
         * walks in list order without a null check.
         */
        static final class AnimatedImage {
            @NonNull
            Integer periodMs;
            @NonNull
            Boolean repeated;
            @NonNull
            List<ImageSource> images = new ArrayList();

            AnimatedImage() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CustomLayoutObjectAnimatedImage{");
                sb.append("repeated=");
                sb.append(this.repeated);
                sb.append(", images=");
                sb.append(this.images);
                sb.append(", peroidMs=");
                sb.append(this.periodMs);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Placement of one LayoutObject in a layout; object is dereferenced by both walks without
         * a check, so it must be set, while the position and size fields are only printed here.
         */
        static final class LayoutElement {
            @Nullable
            DisplayCondition condition;
            @NonNull
            LayoutObject object;
            @NonNull
            Integer x;
            @NonNull
            Integer y;
            @NonNull
            Integer zIndex;
            @NonNull
            Integer width;
            @NonNull
            Integer height;

            LayoutElement() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CustomLayoutObjectConfig{");
                sb.append("object=");
                sb.append(this.object);
                sb.append(", x=");
                sb.append(this.x);
                sb.append(", y=");
                sb.append(this.y);
                sb.append(", zIndex=");
                sb.append(this.zIndex);
                sb.append(", width=");
                sb.append(this.width);
                sb.append(", height=");
                sb.append(this.height);
                sb.append(", condition=");
                sb.append(this.condition);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * A clickable region of a layout with its own AdActionType; url starts null, and condition
         * is optional. Neither walk reads these.
         */
        static final class AdAction {
            @Nullable
            DisplayCondition condition;
            @Nullable
            String url;
            @NonNull
            AdActionType clickType;
            @NonNull
            Integer x;
            @NonNull
            Integer y;
            @NonNull
            Integer zIndex;
            @NonNull
            Integer width;
            @NonNull
            Integer height;

            AdAction() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CustomLayoutClickConfig{");
                sb.append("clickType=");
                sb.append(this.clickType);
                sb.append(", x=");
                sb.append(this.x);
                sb.append(", y=");
                sb.append(this.y);
                sb.append(", zIndex=");
                sb.append(this.zIndex);
                sb.append(", width=");
                sb.append(this.width);
                sb.append(", height=");
                sb.append(this.height);
                sb.append(", condition=");
                sb.append(this.condition);
                sb.append(", url=");
                sb.append(this.url);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * timeRange starts null while both enum conditions start at ALWAYS, so a condition with
         * only a time range set still has non-null sound and playback values.
         */
        static final class DisplayCondition {
            @Nullable
            TimeCondition timeRange = null;
            @NonNull
            SoundCondition soundCondition = SoundCondition.ALWAYS;
            @NonNull
            PlaybackCondition playbackCondition = PlaybackCondition.ALWAYS;

            DisplayCondition() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("CustomLayoutCondition{");
                sb.append("timeRange=");
                sb.append(this.timeRange);
                sb.append(", soundCondition=");
                sb.append(this.soundCondition);
                sb.append(", playbackCondition=");
                sb.append(this.playbackCondition);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Codes 0 to 2, with ALWAYS at 0 as the DisplayCondition default.
         */
        enum PlaybackCondition {
            ALWAYS(0),
            ONLY_WHEN_PLAYING(1),
            ONLY_WHEN_PAUSED(2);

            final int code;

            private PlaybackCondition(int i) {
                this.code = i;
            }

            static PlaybackCondition fromCode(int i) throws UnknownEnumValueException {
                for (PlaybackCondition playbackCondition : values()) {
                    if (playbackCondition.code == i) {
                        return playbackCondition;
                    }
                }
                throw new UnknownEnumValueException(PlaybackCondition.class, i);
            }
        }

        /**
         * Codes 0 to 2, with ALWAYS at 0 as the DisplayCondition default.
         */
        enum SoundCondition {
            ALWAYS(0),
            ONLY_WHEN_ENABLED(1),
            ONLY_WHEN_DISABLED(2);

            final int code;

            private SoundCondition(int i) {
                this.code = i;
            }

            static SoundCondition fromCode(int i) throws UnknownEnumValueException {
                for (SoundCondition soundCondition : values()) {
                    if (soundCondition.code == i) {
                        return soundCondition;
                    }
                }
                throw new UnknownEnumValueException(SoundCondition.class, i);
            }
        }

        AdContent() {
        }

        /**
         * Prints configId and every sub-config through its own toString, with newFullScreenConfig
         * last; it is labelled Config{.
         */
        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Config{");
            sb.append("configId=");
            sb.append(this.configId);
            sb.append(", midMovieConfig=");
            sb.append(this.midMovieConfig);
            sb.append(", postMovieConfig=");
            sb.append(this.postMovieConfig);
            sb.append(", interstitialLandscapeConfig=");
            sb.append(this.interstitialLandscapeConfig);
            sb.append(", interstitialPortraitConfig=");
            sb.append(this.interstitialPortraitConfig);
            sb.append(", inFeedConfig=");
            sb.append(this.inFeedConfig);
            sb.append(", bounceConfig=");
            sb.append(this.bounceConfig);
            sb.append(", w320H180Config=");
            sb.append(this.w320H180Config);
            sb.append(", w300H250Config=");
            sb.append(this.w300H250Config);
            sb.append(", customLayoutConfig=");
            sb.append(this.customLayoutConfig);
            sb.append(", newFullScreenConfig=");
            sb.append(this.newFullScreenConfig);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Pairs a slot id with a config id. configId is a primitive int, so it reads 0 until assigned
     * rather than null. Unlike its sibling classes it declares no constructor, so it gets the
     * implicit no-argument one.
     */
    static final class AdTarget {
        @NonNull
        int configId;
        @NonNull
        String slotId;

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SlotToConfigId{");
            sb.append("slotId=");
            sb.append(this.slotId);
            sb.append(", configId=");
            sb.append(this.configId);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * moatAdIds has no initializer, so unlike most lists here it is null until set;
     * moatTrackingStartTiming holds an AdSkipInfo.
     */
    static final class MoatAdConfig {
        @NonNull
        List<MoatAdId> moatAdIds;
        @NonNull
        String partnerCode;
        @NonNull
        AdSkipInfo moatTrackingStartTiming;

        MoatAdConfig() {
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("MoatAdConfig{");
            sb.append("partnerCode='");
            sb.append(this.partnerCode);
            sb.append('\'');
            sb.append(", moatAdIds=");
            sb.append(this.moatAdIds);
            sb.append(", moatTrackingStartTiming=");
            sb.append(this.moatTrackingStartTiming);
            sb.append('}');
            return sb.toString();
        }
    }

    static final class MoatAdId {
        @NonNull
        String key;
        @NonNull
        String value;

        MoatAdId() {
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("MoatAdId{");
            sb.append("key='");
            sb.append(this.key);
            sb.append('\'');
            sb.append(", value='");
            sb.append(this.value);
            sb.append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * A shared resource identified by resourceId and url, both fixed at construction along with
     * extension. localPath starts null and isTotal false, and isFullyDownloaded reads isTotal on
     * every resource returned by getResources.
     */
    static final class AdResource {
        final String extension;
        final String resourceId;
        final String url;
        String localPath = null;
        boolean isTotal = false;

        /**
         * The first argument is the resource id and the second the url, so swapping them sets the
         * wrong fields without any error. extension comes from
         * MimeTypeMap.getFileExtensionFromUrl; a url ending in clip.mp4 gives mp4.
         */
        AdResource(String str, String str2) {
            this.resourceId = str;
            this.url = str2;
            this.extension = MimeTypeMap.getFileExtensionFromUrl(str2);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SharedResource{");
            sb.append("resourceId='");
            sb.append(this.resourceId);
            sb.append('\'');
            sb.append(", url='");
            sb.append(this.url);
            sb.append('\'');
            sb.append(", extension='");
            sb.append(this.extension);
            sb.append('\'');
            sb.append(", localPath='");
            sb.append(this.localPath);
            sb.append('\'');
            sb.append(", isTotal=");
            sb.append(this.isTotal);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Labelled Vast{ by toString. Its extraTrackingBeacons starts as an empty list and is separate
     * from AdData.extraTrackingBeacons; clickThrough and paymentInfo start null.
     */
    static final class AdTracking {
        @Nullable
        String clickThrough;
        @Nullable
        List<TrackingBeacon> extraTrackingBeacons = new ArrayList();
        @Nullable
        PaymentInfo paymentInfo;

        /**
         * Codes 1 to 4, so 0 is rejected by fromCode; PaymentInfo carries an optional timeInMs
         * alongside the type.
         */
        enum PaymentBeaconType {
            IMPRESSION(1),
            VIEW_THROUGH(2),
            CLICK(3),
            AT_MS(4);

            final int code;

            private PaymentBeaconType(int i) {
                this.code = i;
            }

            static PaymentBeaconType fromCode(int i) throws UnknownEnumValueException {
                for (PaymentBeaconType paymentBeaconType : values()) {
                    if (paymentBeaconType.code == i) {
                        return paymentBeaconType;
                    }
                }
                throw new UnknownEnumValueException(PaymentBeaconType.class, i);
            }
        }

        /**
         * paymentBeaconType and paymentPayload have no defaults; timeInMs starts null.
         */
        static final class PaymentInfo {
            @NonNull
            PaymentBeaconType paymentBeaconType;
            @NonNull
            String paymentPayload;
            @Nullable
            Integer timeInMs = null;

            PaymentInfo() {
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("PaymentInfo{");
                sb.append("paymentBeaconType=");
                sb.append(this.paymentBeaconType);
                sb.append(", paymentPayload='");
                sb.append(this.paymentPayload);
                sb.append('\'');
                sb.append(", timeInMs=");
                sb.append(this.timeInMs);
                sb.append('}');
                return sb.toString();
            }
        }

        AdTracking() {
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Vast{");
            sb.append("clickThrough='");
            sb.append(this.clickThrough);
            sb.append('\'');
            sb.append(", extraTrackingBeacons=");
            sb.append(this.extraTrackingBeacons);
            sb.append(", paymentInfo=");
            sb.append(this.paymentInfo);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Both bounds start null and timeRangeType has no default; toString prints the type first,
     * then start and end.
     */
    static final class TimeCondition {
        @Nullable
        Integer endPlayTimeMs;
        @Nullable
        Integer startPlayTimeMs;
        @NonNull
        TimeRangeType timeRangeType;

        TimeCondition() {
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("TimeRange{");
            sb.append("timeRangeType=");
            sb.append(this.timeRangeType);
            sb.append(", startPlayTimeMs=");
            sb.append(this.startPlayTimeMs);
            sb.append(", endPlayTimeMs=");
            sb.append(this.endPlayTimeMs);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Codes 1 to 5, so 0 is rejected; the first three names match ShowType codes 1 to 3.
     */
    enum TimeRangeType {
        ALL_TIME(1),
        AFTER_VIEW_THROUGH(2),
        BEFORE_VIEW_THROUGH(3),
        START_END(4),
        START_MS_TO_BEFORE_VIEW_THROUGH(5);

        final int code;

        private TimeRangeType(int i) {
            this.code = i;
        }

        static TimeRangeType fromCode(int i) throws UnknownEnumValueException {
            for (TimeRangeType timeRangeType : values()) {
                if (timeRangeType.code == i) {
                    return timeRangeType;
                }
            }
            throw new UnknownEnumValueException(TimeRangeType.class, i);
        }
    }

    /**
     * Codes 1 to 19 follow declaration order, and PAYMENT uses -1, so fromCode(-1) returns PAYMENT
     * while fromCode(0) and fromCode(20) throw.
     */
    enum AdPlacement {
        IMPRESSION(1),
        VT_25(2),
        VT_50(3),
        VT_75(4),
        VT_100(5),
        ERROR(6),
        LOADED(7),
        PAUSE(8),
        RESUME(9),
        REWIND(10),
        CLOSE(11),
        CLICK_BEACON(12),
        MUTE(13),
        UNMUTE(14),
        FULLSCREEN(15),
        EXPAND(16),
        COLLAPSE(17),
        ACCEPT_INVITATION(18),
        TIME_IN_MS(19),
        PAYMENT(-1);

        final int code;

        private AdPlacement(int i) {
            this.code = i;
        }

        /**
         * The scan reaches PAYMENT last, after all nineteen positive codes, so a lookup of -1
         * checks every constant.
         */
        static AdPlacement fromCode(int i) throws UnknownEnumValueException {
            for (AdPlacement adPlacement : values()) {
                if (adPlacement.code == i) {
                    return adPlacement;
                }
            }
            throw new UnknownEnumValueException(AdPlacement.class, i);
        }
    }

    /**
     * extraTrackingEventType and url have no defaults; timeInMs starts null and toString prints it
     * between the type and the url.
     */
    static final class TrackingBeacon {
        @NonNull
        AdPlacement extraTrackingEventType;
        @NonNull
        String url;
        @Nullable
        Integer timeInMs = null;

        TrackingBeacon() {
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ExtraTrackingBeacon{");
            sb.append("extraTrackingEventType=");
            sb.append(this.extraTrackingEventType);
            sb.append(", timeInMs=");
            sb.append(this.timeInMs);
            sb.append(", url='");
            sb.append(this.url);
            sb.append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Wraps one optional MoatAdConfig, which starts null.
     */
    static final class ThirdPartyAdFeature {
        @Nullable
        MoatAdConfig moatAdConfig = null;

        ThirdPartyAdFeature() {
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ThirdPartyAdFeature{");
            sb.append("moatAdConfig=");
            sb.append(this.moatAdConfig);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Can hold a per-ad AdFile, a shared AdResource, or both: getAdFiles reads nonSharedResource
     * and getResources reads sharedResource, so an ImageSource with both fields set appears in
     * both lists. url has no annotation and no default.
     */
    static final class ImageSource {
        String url;
        @Nullable
        AdFile nonSharedResource;
        @Nullable
        String resourceId = null;
        @Nullable
        AdResource sharedResource = null;

        ImageSource() {
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ResourceOrImage{");
            sb.append("resourceId='");
            sb.append(this.resourceId);
            sb.append('\'');
            sb.append(", url='");
            sb.append(this.url);
            sb.append('\'');
            sb.append(", sharedResource=");
            sb.append(this.sharedResource);
            sb.append(", nonSharedResource=");
            sb.append(this.nonSharedResource);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Per-ad file with the same url, extension, localPath and isTotal fields as AdResource but no
     * resourceId; getAdFiles returns these and isFullyDownloaded reads their isTotal.
     */
    static final class AdFile {
        final String extension;
        final String url;
        String localPath = null;
        boolean isTotal = false;

        /**
         * extension is taken from the url the same way as in AdResource, so a url ending in
         * preview.jpg gives jpg.
         */
        AdFile(String str) {
            this.url = str;
            this.extension = MimeTypeMap.getFileExtensionFromUrl(str);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("NonSharedResource{");
            sb.append("url='");
            sb.append(this.url);
            sb.append('\'');
            sb.append(", extension='");
            sb.append(this.extension);
            sb.append('\'');
            sb.append(", localPath='");
            sb.append(this.localPath);
            sb.append('\'');
            sb.append(", isTotal=");
            sb.append(this.isTotal);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Codes 0 to 2. Unlike the other enums in this class it has no fromCode, so turning a code
     * into a constant has to scan values() elsewhere.
     */
    enum ToggleState {
        UNSPECIFIED(0),
        ENABLED(1),
        DISABLED(2);

        final int code;

        private ToggleState(int i) {
            this.code = i;
        }
    }

    /**
     * Constant names are in mixed case, unlike the other enums here; codes 0 and 1. MoatAdConfig
     * holds one as moatTrackingStartTiming.
     */
    enum AdSkipInfo {
        OnLoad(0),
        Impression(1);

        final int code;

        private AdSkipInfo(int i) {
            this.code = i;
        }

        /**
         * fromCode(0) returns OnLoad and fromCode(1) returns Impression; any other code throws
         * UnknownEnumValueException.
         */
        static AdSkipInfo fromCode(int i) throws UnknownEnumValueException {
            for (AdSkipInfo adSkipInfo : values()) {
                if (adSkipInfo.code == i) {
                    return adSkipInfo;
                }
            }
            throw new UnknownEnumValueException(AdSkipInfo.class, i);
        }
    }
}
