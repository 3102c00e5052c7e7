/*
 * Native extension entry point: each createContext call builds a new FiveAdExtensionContext, and
 * dispose passes teardown to the shared FiveAdManager instance.
 */
package com.ralnenor.ane.fiveadextension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * FiveAdExtension
 */
class FiveAdExtension implements FREExtension {
    public void initialize() {}

    public FREContext createContext(String extId) {
        FiveAdExtensionContext ctx = new FiveAdExtensionContext();
        return ctx;
    }

    public void dispose() {
        FiveAdManager.sharedInstance.dispose();
    }
}
