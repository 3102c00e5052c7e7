/*
 * Keeps one shared manager that maps caller-chosen object ids to ad objects and drives the ad
 * library for them. initConfig builds the config, and registerConfig later initializes the library
 * with it, but only if a config exists. initCustomLayout and initVideoReward create ads and store
 * them in the id map, each with a listener bound to the same id. Later calls look the ad up by id
 * to load it, set sound, read state, show it or remove it. A custom layout is shown by wrapping it
 * in two nested RelativeLayouts over the activity content, and removeAd takes that wrapping down
 * again.
 */
package com.ralnenor.ane.fiveadextension;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.fre.FREContext;
import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdCustomLayout;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdState;
import com.elvovia.ad.FiveAdVideoReward;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

class FiveAdManager {
  /**
   * Created eagerly, and the private constructor keeps it the only instance.
   */
  static FiveAdManager sharedInstance = new FiveAdManager();

  private static final String TAG = FiveAdManager.class.toString();

  private FiveAdConfig mConfig;
  private Map<String, FiveAdInterface> mObjIdToAdMap = new HashMap<String, FiveAdInterface>();

  private FiveAdManager() {
  }

  void dispose() {
    // With the config cleared, registerConfig does nothing until initConfig runs again.
    this.mConfig = null;
    // Iterate over a copy, since removeAd removes entries from the map
    for (String objectId : new ArrayList<String>(this.mObjIdToAdMap.keySet())) {
      this.removeAd(objectId);
    }
    // After dispose the map is empty and ready for ads created by a later init.
    this.mObjIdToAdMap.clear();
  }

  //
  // FiveAdConfig
  //
  void initConfig(String appId, boolean isTest, EnumSet<FiveAdFormat> adFormats) {
    // Any earlier config is replaced, and it takes effect only when registerConfig is called.
    this.mConfig = new FiveAdConfig(appId);
    this.mConfig.formats = adFormats;
    this.mConfig.isTest = isTest;
  }

  void registerConfig(Activity activity) {
    if (this.mConfig != null) {
      FiveAd.initialize(activity.getApplicationContext(), this.mConfig);
    }
  }

  boolean isConfigRegistered() {
    return FiveAd.isInitialized();
  }

  //
  // FiveAd
  //
  void enableLoading(boolean enableLoading) {
    FiveAd singleton = FiveAd.getSingleton();
    singleton.enableLoading(enableLoading);
  }

  boolean isLoadingEnabled() {
    FiveAd singleton = FiveAd.getSingleton();
    return singleton.isLoadingEnabled();
  }

  //
  // FiveAdInterface
  //
  void enableSound(String objectId, boolean enableSound) {
    FiveAdInterface ad = this.retrieveAd(objectId);
    if (ad != null) {
      ad.enableSound(enableSound);
    }
  }

  boolean isSoundEnabled(String objectId) {
    FiveAdInterface ad = this.retrieveAd(objectId);
    return ad != null && ad.isSoundEnabled();
  }

  int getState(String objectId) {
    FiveAdInterface ad = this.retrieveAd(objectId);
    // An unknown id yields 0 instead of a library state value.
    return (ad != null) ? ad.getState().toInt() : 0;
  }

  void loadAd(String objectId) {
    FiveAdInterface ad = this.retrieveAd(objectId);
    if (ad != null) {
      ad.loadAd();
    }
  }

  void removeAd(String  objectId) {
    FiveAdInterface ad = this.retrieveAd(objectId);
    // The map entry is dropped before any view work, so the id is released even when the ad has no
    // parent view.
    this.removeObjectIfNeeded(objectId);
    // The ad view is detached from its parent, and the root layout wrapped around it by addAdView
    // is removed from the activity.
    if (ad != null
        && ad instanceof View
        && ((View)ad).getParent() != null) {
      ViewGroup baseView = (ViewGroup)((View)ad).getParent();
      baseView.removeView((View)ad);
      // The root layout is removed only when it is a ViewGroup that is itself attached to a
      // ViewGroup. Otherwise the ad only leaves its direct parent.
      if (baseView.getParent() instanceof ViewGroup
          && ((ViewGroup)baseView.getParent()).getParent() instanceof ViewGroup) {
        View rootView = (View)baseView.getParent();
        ((ViewGroup)rootView.getParent()).removeView(rootView);
      }
    }
  }

  //
  // FiveAdInterface (Internal)
  //
  void removeObjectIfNeeded(final String objectId) {
    // Missing ids are ignored, so a second removal of the same id has no further effect.
    if (this.mObjIdToAdMap.containsKey(objectId)) {
      this.mObjIdToAdMap.remove(objectId);
    }
  }

  //
  // FiveAdCustomLayout
  //
  void initCustomLayout(FREContext context, String objectId, String slotId, int width) {
    FiveAdCustomLayout ad = new FiveAdCustomLayout(context.getActivity(), slotId, width);
    ad.setListener(new FiveAdListenerImpl(context, objectId));
    // An existing id is overwritten, and the previous ad is then no longer reachable through this
    // manager.
    this.mObjIdToAdMap.put(objectId, ad);
  }

  void addCustomLayout(Activity activity, String objectId, int x, int y) {
    FiveAdInterface ad = this.retrieveAd(objectId);
    // The size comes from getWidth and getHeight, which accept only FiveAdCustomLayout and throw
    // for any other ad type.
    if (ad != null && ad instanceof View) {
      this.addAdView(activity, ad, x, y, this.getWidth(ad), this.getHeight(ad));
    }
  }

  private void addAdView(Activity activity, FiveAdInterface ad, int x, int y, int width, int height) {
    if (ad instanceof View) {
      View adView = (View)ad;

      // NOTE
      // Create the package level view with the same size of its parent
      RelativeLayout rootView = new RelativeLayout(activity);
      RelativeLayout.LayoutParams rootViewlayoutParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT);
      // addContentView adds the full-size root in addition to the existing content, so the ad is
      // laid over the app's own views.
      activity.addContentView(rootView, rootViewlayoutParams);

      // NOTE
      // Place the base view at (x, y) with the given size
      RelativeLayout baseView = new RelativeLayout(activity);
      RelativeLayout.LayoutParams baseViewtlayoutParams = new RelativeLayout.LayoutParams(width, height);
      // Example: x=20, y=100 puts the base view's top-left corner 20 px from the root's left edge
      // and 100 px from its top.
      baseViewtlayoutParams.leftMargin = x;
      baseViewtlayoutParams.topMargin = y;
      rootView.addView(baseView, baseViewtlayoutParams);

      // NOTE
      // Fill the view into base
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT);
      // The centering rules keep the ad in the middle of the base view if its measured size
      // differs from the base view's size.
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      baseView.addView(adView, layoutParams);
    }
  }

  private int getWidth(FiveAdInterface ad) {
    if (ad instanceof FiveAdCustomLayout) {
      return ((FiveAdCustomLayout)ad).getLogicalWidth();
    }
    // Any ad type other than FiveAdCustomLayout ends here with an unchecked exception.
    throw new RuntimeException("never happens");
  }

  private int getHeight(FiveAdInterface ad) {
    if (ad instanceof FiveAdCustomLayout) {
      return ((FiveAdCustomLayout) ad).getLogicalHeight();
    }
    throw new RuntimeException("never happens");
  }

  //
  // FiveAdVideoReward
  //
  void initVideoReward(FREContext context, String objectId, String slotId) {
    FiveAdVideoReward ad = new FiveAdVideoReward(context.getActivity(), slotId);
    ad.setListener(new FiveAdListenerImpl(context, objectId));
    this.mObjIdToAdMap.put(objectId, ad);
  }

  boolean showVideoReward(String objectId) {
    boolean didShow = false;
    FiveAdInterface ad = this.retrieveAd(objectId);
    if (ad instanceof FiveAdVideoReward) {
      FiveAdVideoReward videoReward = (FiveAdVideoReward)ad;
      // The show is tried only in the LOADED state. In any other state, and for an unknown id or a
      // non-video ad, the result stays false.
      if (videoReward.getState() == FiveAdState.LOADED) {
        didShow = videoReward.show();
      }
    }
    return didShow;
  }

  //
  // Private
  //
  private FiveAdInterface retrieveAd(String objectId) {
    // Returns null for an unknown id, and every caller in this class checks for that before using
    // the ad.
    if (this.mObjIdToAdMap.containsKey(objectId)) {
      return this.mObjIdToAdMap.get(objectId);
    }
    return null;
  }
}
