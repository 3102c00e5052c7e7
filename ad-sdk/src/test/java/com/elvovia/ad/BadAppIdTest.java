/*
 * Initializes the SDK with an app id that the local AdServer refuses, then loads a custom-layout
 * ad and checks how it fails. Initialization runs in the background, so the test polls the
 * components' errorRef up to 100 times, 100 ms apart, until the refusal has been recorded, and
 * only then loads. The listener collects every error code, and idling the main looper delivers the
 * callbacks before the assertions.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.AdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** An app the ad server refuses: its formats' loads fail with BAD_APP_ID. */
@RunWith(RobolectricTestRunner.class)
public class BadAppIdTest {
    private AdServer server;

    @After
    public void tearDown() {
        System.clearProperty(AdUrlBuilder2.SERVER_SETTING);
        // The setting is cleared before the server stops, so no later test sends requests to a
        // stopped port.
        server.stop();
    }

    @Test
    public void formatLoadIsRefused() throws Exception {
        // Port 0 lets the system choose a free port, and url() reports the one that was bound.
        server = AdServer.start(0);
        System.setProperty(AdUrlBuilder2.SERVER_SETTING, server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FiveAdConfig config = new FiveAdConfig("99999");
        config.formats = EnumSet.of(FiveAdFormat.CUSTOM_LAYOUT);
        FiveAd.initialize(activity.getApplicationContext(), config);
        AdComponents components = AppEnvironment.getInstance().components;
        // Waits at most about ten seconds for initialization to store its error. If it never does,
        // the loop just ends and the assertions decide.
        for (int i = 0; i < 100 && components.errorRef.get() == null; i++) {
            Thread.sleep(100);
        }

        final List<FiveAdListener.ErrorCode> errors = new ArrayList<>();
        FiveAdCustomLayout ad = new FiveAdCustomLayout(activity, "custom-layout", 320);
        ad.setListener(new FiveAdListener() {
            @Override public void onFiveAdLoad(FiveAdInterface f) { }
            @Override public void onFiveAdError(FiveAdInterface f, ErrorCode code) { errors.add(code); }
            @Override public void onFiveAdClick(FiveAdInterface f) { }
            @Override public void onFiveAdClose(FiveAdInterface f) { }
            @Override public void onFiveAdStart(FiveAdInterface f) { }
            @Override public void onFiveAdPause(FiveAdInterface f) { }
            @Override public void onFiveAdResume(FiveAdInterface f) { }
            @Override public void onFiveAdViewThrough(FiveAdInterface f) { }
            @Override public void onFiveAdReplay(FiveAdInterface f) { }
        });
        ad.loadAd();
        // Listener callbacks are posted to the main looper, so they run only when it is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[BAD_APP_ID]", errors.toString());
        assertEquals(FiveAdState.ERROR, ad.getState());
        // The first request the server logged was answered with 403.
        assertEquals(403, server.requests.get(0).status);
    }
}
