/*
 * Exposes ad SDK operations to the ActionScript side as a map of named FREFunction callbacks. Each
 * callback unpacks positional arguments and forwards them to the FiveAdManager.sharedInstance
 * singleton, so all contexts share one manager. Per-ad calls are keyed by an object id string that
 * the caller chooses. Callbacks log failures under TAG and hand back null instead of a value.
 * registerConfig catches only IllegalStateException and version catches only
 * FREWrongThreadException, so any other exception from those two reaches the runtime.
 */
package com.ralnenor.ane.fiveadextension;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdFormat;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * FiveAdExtensionContext
 */
class FiveAdExtensionContext extends FREContext {
    /**
     * Class.toString() is used here, so the tag reads "class " followed by the fully qualified
     * class name.
     */
    private static final String TAG = FiveAdExtensionContext.class.toString();

    /**
     * This context holds no fields of its own to release; shared ad state lives in FiveAdManager.
     */
    public void dispose() {}

    /**
     * Builds a fresh map on each call. The keys are the function names that the ActionScript side
     * invokes.
     */
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> map = new HashMap<String, FREFunction>();
        map.put("initConfig", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // Arguments are positional: the id string and then three booleans. With fewer
                    // than four arguments the array access throws, the catch logs it, and
                    // initConfig is never reached.
                    String applicationId = args[0].getAsString();
                    boolean enableTestLog = args[1].getAsBool();
                    boolean enableCustomLayout = args[2].getAsBool();
                    boolean enableVideoReward = args[3].getAsBool();
                    // Starts empty so that only flagged formats are requested. With both flags
                    // false, an empty set is passed on.
                    EnumSet<FiveAdFormat> formats = EnumSet.noneOf(FiveAdFormat.class);
                    if (enableCustomLayout) {
                        formats.add(FiveAdFormat.CUSTOM_LAYOUT);
                    }
                    if (enableVideoReward) {
                        formats.add(FiveAdFormat.VIDEO_REWARD);
                    }
                    FiveAdManager.sharedInstance.initConfig(applicationId, enableTestLog, formats);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in initConfig.", e);
                }
                return null;
            }
        });
        map.put("registerConfig", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // Goes through getActivity. If that throws IllegalStateException, the catch
                    // logs it and the registration is skipped.
                    FiveAdManager.sharedInstance.registerConfig(context.getActivity());
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Failed to getActivity in registerConfig.", e);
                }
                return null;
            }
        });
        map.put("isConfigRegistered", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                // Stays null if either the manager call or newObject throws, so the caller
                // receives null rather than false.
                FREObject result = null;
                try {
                    boolean isConfigRegistered = FiveAdManager.sharedInstance.isConfigRegistered();
                    result = FREObject.newObject(isConfigRegistered);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to newObject in isConfigRegistered.", e);
                }
                return result;
            }
        });
        map.put("enableLoading", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    boolean enable = args[0].getAsBool();
                    FiveAdManager.sharedInstance.enableLoading(enable);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in enableLoading.", e);
                }
                return null;
            }
        });
        map.put("isLoadingEnabled", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                FREObject result = null;
                try {
                    boolean isLoadingEnabled = FiveAdManager.sharedInstance.isLoadingEnabled();
                    result = FREObject.newObject(isLoadingEnabled);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to newObject in isLoadingEnabled.", e);
                }
                return result;
            }
        });
        map.put("enableSound", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // Expects the object id first and the flag second.
                    String objId = args[0].getAsString();
                    boolean enable = args[1].getAsBool();
                    FiveAdManager.sharedInstance.enableSound(objId, enable);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in enableSound.", e);
                }
                return null;
            }
        });
        map.put("isSoundEnabled", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                FREObject result = null;
                try {
                    String objId = args[0].getAsString();
                    boolean isSoundEnabled = FiveAdManager.sharedInstance.isSoundEnabled(objId);
                    result = FREObject.newObject(isSoundEnabled);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in isSoundEnabled.", e);
                }
                return result;
            }
        });
        map.put("getState", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                FREObject result = null;
                try {
                    String objId = args[0].getAsString();
                    // The integer state comes from the manager unchanged and is wrapped as an
                    // ActionScript int.
                    int state = FiveAdManager.sharedInstance.getState(objId);
                    result = FREObject.newObject(state);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to newObject in getState.", e);
                }
                return result;
            }
        });
        map.put("loadAd", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    String objId = args[0].getAsString();
                    FiveAdManager.sharedInstance.loadAd(objId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in loadAd.", e);
                }
                return null;
            }
        });
        map.put("removeAd", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    String objId = args[0].getAsString();
                    FiveAdManager.sharedInstance.removeAd(objId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in removeAd.", e);
                }
                return null;
            }
        });
        // for FiveAd Custom Layout.
        map.put("initCustomLayout", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    String objId = args[0].getAsString();
                    String slotId = args[1].getAsString();
                    double width = args[2].getAsDouble();
                    // The width arrives as an ActionScript Number and is truncated toward zero by
                    // the cast, so 320.9 becomes 320. This call receives the FREContext itself,
                    // while addCustomLayout receives the activity.
                    FiveAdManager.sharedInstance.initCustomLayout(context, objId, slotId, (int)width);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in initCustomLayout.", e);
                }
                return null;
            }
        });
        map.put("addCustomLayout", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    String objId = args[0].getAsString();
                    double x = args[1].getAsDouble();
                    double y = args[2].getAsDouble();
                    // Both coordinates are truncated by the cast, so 10.7 becomes 10 and -0.5
                    // becomes 0.
                    FiveAdManager.sharedInstance.addCustomLayout(context.getActivity(), objId, (int)x, (int)y);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in addCustomLayout.", e);
                }
                return null;
            }
        });
        // for FiveAd Video Reward.
        map.put("initVideoReward", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    String objId = args[0].getAsString();
                    String slotId = args[1].getAsString();
                    // Receives the FREContext so the manager can route ad events back to this
                    // runtime.
                    FiveAdManager.sharedInstance.initVideoReward(context, objId, slotId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in initCustomLayout.", e);
                }
                return null;
            }
        });
        map.put("showVideoReward", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                FREObject result = null;
                try {
                    String objId = args[0].getAsString();
                    // The boolean result from the manager is returned to the caller. It is null if
                    // anything throws first.
                    boolean ret = FiveAdManager.sharedInstance.showVideoReward(objId);
                    result = FREObject.newObject(ret);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse in addCustomLayout.", e);
                }
                return result;
            }
        });
        // others
        map.put("version", new FREFunction() {
            public FREObject call(FREContext context, FREObject[] args) {
                FREObject result = null;
                try {
                    // The integer version is turned into a string before wrapping, so 5 reaches
                    // the caller as "5".
                    int ver = FiveAd.getSingleton().getVersion();
                    result = FREObject.newObject(String.valueOf(ver));
                } catch (FREWrongThreadException e) {
                    Log.e(TAG, "Failed to newObject in version.", e);
                }
                return result;
            }
        });
        return map;
    }
}
