// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which is part of the AIR host
// program and not served: only what this project's code calls.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/** An extension context: its functions, its activity and its status events, through the runtime. */
public abstract class FREContext {
    AirRuntime runtime;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** The AIR application's activity; IllegalStateException when the runtime holds no such context. */
    public Activity getActivity() {
        if (runtime == null) {
            throw new IllegalStateException("context is not attached to the runtime");
        }
        return runtime.activity;
    }

    /** Hands (code, level) to the runtime, which passes it on to ActionScript as a StatusEvent. */
    public void dispatchStatusEventAsync(String code, String level) {
        if (runtime == null) {
            throw new IllegalStateException("context is not attached to the runtime");
        }
        runtime.statusEvent(this, code, level);
    }
}
