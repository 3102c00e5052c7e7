/*
 * Exercises the FiveAd extension end to end through a simulated AIR runtime, using an AdServer
 * whose URL reaches the ad SDK through a system property. Most tests register the config and wait
 * for the SDK's fetch, then call functions by name and poll for status events. getState is the
 * check on ad state: 0 for an unknown, removed or closed ad, 1 after init and 3 once loaded. The
 * last test swaps in a new shared manager after dispose so the tests after it still work.
 */
package com.ralnenor.ane.fiveadextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import adserver.AdServer;

import com.adobe.fre.AirRuntime;
import com.elvovia.ad.FiveAdCustomLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

/** The FiveAd extension as the runner joins it, against the ad server stand-in (app 10001). */
@RunWith(RobolectricTestRunner.class)
public class FiveAdExtensionTest {
    private static final String EXT = FiveAdExtension.class.getName();
    /**
     * Static, so the server and the system property are set up only on the first test, and later
     * tests reuse them.
     */
    private static AdServer server;
    private AirRuntime air;

    @Before
    public void start() throws Exception {
        if (server == null) {
            server = AdServer.start(0);
            System.setProperty("com.elvovia.ad.server", server.url());
        }
        // Each test gets a new app and runtime, while the server stays for the whole run.
        air = new AirRuntime(AirRuntime.startApp());
    }

    /** initConfig and registerConfig, then the config's fetch (the SDK starts once a process). */
    private void register() throws Exception {
        air.call(EXT, "initConfig", "10001", true, true, true);
        air.call(EXT, "registerConfig");
        // Polls every 50 ms, up to 100 times (about 5 s), until the server has seen a request of
        // kind "media", then waits another 500 ms.
        for (int i = 0; i < 100 && server.requests.stream().noneMatch(r -> r.kind.equals("media")); i++) {
            air.waitFor(50);
        }
        air.waitFor(500);
    }

    private void await(String event) throws Exception {
        // Up to 200 polls of 50 ms, about 10 s. The assertion message lists the events seen so
        // far.
        for (int i = 0; i < 200 && !air.events.contains(event); i++) {
            air.waitFor(50);
        }
        assertTrue(air.events + " lacks " + event, air.events.contains(event));
    }

    @Test
    public void configLoadingAndVersion() throws Exception {
        register();
        assertTrue(air.call(EXT, "isConfigRegistered").getAsBool());
        air.call(EXT, "enableLoading", false);
        assertFalse(air.call(EXT, "isLoadingEnabled").getAsBool());
        air.call(EXT, "enableLoading", true);
        assertTrue(air.call(EXT, "isLoadingEnabled").getAsBool());
        assertEquals("20180824", air.call(EXT, "version").getAsString());
    }

    @Test
    public void customLayoutLoadsIsPlacedAndRemoved() throws Exception {
        register();
        air.call(EXT, "initCustomLayout", "ad1", "custom-layout", 320);
        // The test relies on getState giving 1 after init and 3 after the load event.
        assertEquals(1, air.call(EXT, "getState", "ad1").getAsInt());
        air.call(EXT, "loadAd", "ad1");
        await("fiveAdDidLoad ad1-custom-layout");
        assertEquals(3, air.call(EXT, "getState", "ad1").getAsInt());

        ViewGroup content = air.activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        // Places the ad at x 0, y 100. Its parent layout carries these as margins, with the width
        // of 320 given at init.
        air.call(EXT, "addCustomLayout", "ad1", 0, 100);
        View ad = find(content);
        RelativeLayout.LayoutParams base = (RelativeLayout.LayoutParams) ((View) ad.getParent()).getLayoutParams();
        assertEquals(0, base.leftMargin);
        assertEquals(100, base.topMargin);
        assertEquals(320, base.width);

        air.call(EXT, "enableSound", "ad1", false);
        assertFalse(air.call(EXT, "isSoundEnabled", "ad1").getAsBool());
        // Removing the ad detaches it and drops the layouts added around it, so the content view
        // is back to its earlier child count and the state is back to 0.
        air.call(EXT, "removeAd", "ad1");
        assertNull(ad.getParent());
        // the layouts that held it go too
        assertEquals(children, content.getChildCount());
        assertEquals(0, air.call(EXT, "getState", "ad1").getAsInt());
    }

    @Test
    public void videoRewardShowsOnceLoadedAndReportsItsPlay() throws Exception {
        register();
        air.call(EXT, "initVideoReward", "vr", "video-reward");
        // Showing before the ad has loaded answers false.
        assertFalse(air.call(EXT, "showVideoReward", "vr").getAsBool());
        air.call(EXT, "loadAd", "vr");
        await("fiveAdDidLoad vr-video-reward");
        assertTrue(air.call(EXT, "showVideoReward", "vr").getAsBool());
        await("fiveAdDidStart vr-video-reward");
        await("fiveAdDidViewThrough vr-video-reward");
        // A back press closes the played video, which brings the close event.
        air.back();
        await("fiveAdDidClose vr-video-reward");
        // a closed ad's objId is dropped
        assertEquals(0, air.call(EXT, "getState", "vr").getAsInt());
    }

    @Test
    public void unknownSlotFailsAndMissingArgumentsReturnNull() throws Exception {
        register();
        air.call(EXT, "initCustomLayout", "bad", "no-such-slot", 320);
        air.call(EXT, "loadAd", "bad");
        // An unknown slot fails, with error code 9 in the event name.
        await("fiveAdDidFailWithError:9 bad-no-such-slot");

        // Too few arguments make the call return null and register no ad.
        assertNull(air.call(EXT, "initCustomLayout", "ad2"));
        assertEquals(0, air.call(EXT, "getState", "ad2").getAsInt());
        assertNull(air.call(EXT, "enableLoading"));
    }

    @Test
    public void unknownObjIdAndDispose() throws Exception {
        assertEquals(0, air.call(EXT, "getState", "none").getAsInt());
        assertFalse(air.call(EXT, "isSoundEnabled", "none").getAsBool());
        assertFalse(air.call(EXT, "showVideoReward", "none").getAsBool());
        assertNull(air.call(EXT, "loadAd", "none"));

        new FiveAdExtension().dispose();
        // the manager's map is emptied by dispose: per-ad calls still answer
        assertEquals(0, air.call(EXT, "getState", "none").getAsInt());
        // a new manager for the other tests, as a new process would have
        Constructor<FiveAdManager> manager = FiveAdManager.class.getDeclaredConstructor();
        manager.setAccessible(true);
        // The private constructor is opened by reflection because sharedInstance is a static field
        // that outlives each test.
        FiveAdManager.sharedInstance = manager.newInstance();
    }

    /**
     * Depth-first search for the first FiveAdCustomLayout, including subclasses since instanceof
     * is used; returns null when the tree holds none.
     */
    private static View find(View view) {
        if (view instanceof FiveAdCustomLayout) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                View found = find(((ViewGroup) view).getChildAt(n));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
