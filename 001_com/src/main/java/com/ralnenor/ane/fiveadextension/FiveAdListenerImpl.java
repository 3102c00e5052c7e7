/*
 * Bridges ad SDK callbacks to the ActionScript runtime. Each listener is bound to one FREContext
 * and one caller object id. Every callback dispatches a status event whose code names the event
 * and whose level is objId and slotId joined by "-": objId "top" with slot "s1" gives "top-s1". A
 * close event also asks FiveAdManager to drop the object.
 */
package com.ralnenor.ane.fiveadextension;

import com.adobe.fre.FREContext;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;

/**
 * FiveAdListenerImpl
 */
class FiveAdListenerImpl implements FiveAdListener {
    private final FREContext mContext;
    private final String mObjId;
    
    FiveAdListenerImpl(FREContext context, String objId)
    throws NullPointerException {
        // Fails fast here, because fire dispatches through the context on every callback. A null
        // objId is accepted and shows up as "null" in the event level.
        if (context == null) {
            throw new NullPointerException(
                    "FREContext object is null. Do not pass null for context.");
        }
        mContext = context;
        mObjId = objId;
    }
    
    private void fire(String code, String slotId) {
        String objIdWithSlotId = mObjId + "-" + slotId;
        mContext.dispatchStatusEventAsync(code, objIdWithSlotId);
    }
    
    public void onFiveAdLoad(FiveAdInterface ad) {
        fire("fiveAdDidLoad", ad.getSlotId());
    }

    public void onFiveAdClick(FiveAdInterface ad) {
        fire("fiveAdDidClick", ad.getSlotId());
    }

    public void onFiveAdClose(FiveAdInterface ad) {
        fire("fiveAdDidClose", ad.getSlotId());
        FiveAdManager.sharedInstance.removeObjectIfNeeded(mObjId);
    }
    
    public void onFiveAdStart(FiveAdInterface ad) {
        fire("fiveAdDidStart", ad.getSlotId());
    }
    
    public void onFiveAdPause(FiveAdInterface ad) {
        fire("fiveAdDidPause", ad.getSlotId());
    }
    
    public void onFiveAdResume(FiveAdInterface ad) {
        fire("fiveAdDidResume", ad.getSlotId());
    }
    
    public void onFiveAdViewThrough(FiveAdInterface ad) {
        fire("fiveAdDidViewThrough", ad.getSlotId());
    }

    public void onFiveAdReplay(FiveAdInterface ad) {
        fire("fiveAdDidReplay", ad.getSlotId());
    }
    
    public void onFiveAdError(FiveAdInterface ad, FiveAdListener.ErrorCode errorCode) {
        // The numeric code is appended after a colon, so code 3 gives "fiveAdDidFailWithError:3".
        String code = "fiveAdDidFailWithError:" + errorCode.toInt();
        fire(code, ad.getSlotId());
    }
}
