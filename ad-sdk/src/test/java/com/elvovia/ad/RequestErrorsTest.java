/*
 * Checks which AdErrorType the SDK reports when the local AdServer refuses a request, first on the
 * config fetch made as the engine starts and then on loading an ad into a slot. setUp starts the
 * server on a free loopback port and points the SDK's server setting at it through a system
 * property, and tearDown clears that property and stops the server. Each test stops the server
 * partway through so that its last request meets a closed port.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The ad server stand-in's refusals as the engine meets them: on the config fetch (bad app id, no
 * fill, server down) and on loading a slot (unknown slot, no fill, server down).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestErrorsTest {
    /**
     * Receives the listener's result for each load, either a ResourceSession or an AdErrorType,
     * from whichever thread calls back.
     */
    private final BlockingQueue<Object> outcomes = new ArrayBlockingQueue<>(10);
    private AdServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 asks for a free port, so url() afterwards carries the port actually bound.
        server = AdServer.start(0);
        // Set before any test builds its engine, so every request the test makes goes to this
        // server.
        System.setProperty(AdUrlBuilder2.SERVER_SETTING, server.url());
    }

    @After
    public void tearDown() {
        // Clearing the property keeps this server's address from reaching later tests in the same
        // JVM.
        System.clearProperty(AdUrlBuilder2.SERVER_SETTING);
        server.stop();
    }

    /** The engine of an app as AppEnvironment starts it: storage restored, then the config fetch. */
    private static AdComponents start(String appId) {
        FiveAdConfig config = new FiveAdConfig(appId);
        // Only W320_H180 is asked for, the same format the loads below request.
        config.formats = EnumSet.of(FiveAdFormat.W320_H180);
        AdComponents components = new AdComponents(RuntimeEnvironment.getApplication(), config);
        components.adController.initialize(components.context);
        components.adController.start();
        return components;
    }

    /**
     * Polls errorRef every 100 ms, up to 100 times (about 10 s), and returns null if no error
     * arrived, which then fails the assertEquals.
     */
    private static AdErrorType fetchError(AdComponents components) throws InterruptedException {
        for (int i = 0; i < 100 && components.errorRef.get() == null; i++) {
            Thread.sleep(100);
        }
        return components.errorRef.get();
    }

    /**
     * Returns the first outcome put in the shared queue, or null if none comes within 10 seconds.
     */
    private Object load(AdComponents components, String slot) throws InterruptedException {
        components.adLoader.requestAd(components.adController, FiveAdFormat.W320_H180, slot, new AdLoadListener() {
            @Override
            public void onAdLoaded(ResourceSession session) {
                outcomes.add(session);
            }

            @Override
            public void onError(AdErrorType errorType) {
                outcomes.add(errorType);
            }
        });
        return outcomes.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void theConfigFetchKeepsABadAppIdNoFillAndAServerDown() throws Exception {
        // A refused app id (403) should surface as BAD_APP_ID, and an app with no ad for the asked
        // formats (empty body) as NO_FILL.
        assertEquals(AdErrorType.BAD_APP_ID, fetchError(start("99999")));
        assertEquals(AdErrorType.NO_FILL, fetchError(start("10002")));
        // With the server stopped before the third engine starts, its config fetch cannot connect.
        server.stop();
        assertEquals(AdErrorType.NETWORK_CONNECTION_ERROR, fetchError(start("10001")));
    }

    @Test
    public void loadingFailsOnAnUnknownSlotNoFillAndAServerDown() throws Exception {
        AdComponents components = start("10001");
        // Waits, up to about 10 s, until the config fetch has made an ad selectable for slot
        // "w320h180", so the loads below run with the config in place.
        for (int i = 0; i < 100 && !components.adLoader.selectAd(FiveAdFormat.W320_H180, "w320h180").success; i++) {
            Thread.sleep(100);
        }
        // The check request answers 404 for a slot the app lacks (BAD_SLOT_ID) and an empty body
        // when none of the slot's ads is held (NO_FILL).
        assertEquals(AdErrorType.BAD_SLOT_ID, load(components, "no-such-slot"));
        assertEquals(AdErrorType.NO_FILL, load(components, "nofill"));
        server.stop();
        // The same slot that gave NO_FILL now gives a connection error, so this load reached for
        // the server again.
        assertEquals(AdErrorType.NETWORK_CONNECTION_ERROR, load(components, "nofill"));
    }
}
