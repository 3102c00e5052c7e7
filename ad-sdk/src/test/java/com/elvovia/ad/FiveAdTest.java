/*
 * Starts the engine through FiveAd.initialize against a local AdServer whose address goes into a
 * system property, then follows the engine's whole path: the ads request and its parameters, the
 * response and media config files under the app's files directory, and the downloaded video
 * matching the bundled sample byte for byte. It then checks selection and requestAd on a checked
 * slot, and the background uploads of an error report and of user attributes. The test sets the
 * server field and tearDown reads it, also clearing the property so later tests start without it.
 * Most background work is awaited by polling with short sleeps.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import adserver.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine as FiveAd starts it, against the ad server stand-in: config fetch, ad cache files,
 * media download, selection, a checked slot, and error reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FiveAdTest {
    private AdServer server;

    @After
    public void tearDown() {
        // Clearing the property undoes the setting made in the test, so no later test aims at a
        // server that has been stopped.
        System.clearProperty(AdUrlBuilder2.SERVER_SETTING);
        server.stop();
    }

    /**
     * Polls selectAd up to 100 times, 100 ms apart (about 10 s), since ads are fetched and
     * downloaded in the background; it returns the last result, which may still be a failure, so
     * the caller's assertion reports the error.
     */
    private static Result<ResourceSession> selectWhenLoaded(AdComponents components, FiveAdFormat format, String slot)
            throws InterruptedException {
        Result<ResourceSession> selected = components.adLoader.selectAd(format, slot);
        for (int i = 0; i < 100 && !selected.success; i++) {
            Thread.sleep(100);
            selected = components.adLoader.selectAd(format, slot);
        }
        return selected;
    }

    @Test
    public void fetchesCachesDownloadsSelectsAndReports() throws Exception {
        // With port 0 the port is not fixed, so the address is read back through url().
        server = AdServer.start(0);
        // Set before initialize so that the engine's first requests can already use this server.
        System.setProperty(AdUrlBuilder2.SERVER_SETTING, server.url());

        Application app = RuntimeEnvironment.getApplication();
        FiveAdConfig config = new FiveAdConfig("10001");
        config.formats = EnumSet.of(FiveAdFormat.W320_H180, FiveAdFormat.VIDEO_REWARD);
        FiveAd.initialize(app, config);
        assertTrue(FiveAd.isInitialized());
        // The report checked below must carry this same number as sv.
        assertEquals(20180824, FiveAd.getSingleton().getVersion());

        AdComponents components = AppEnvironment.getInstance().components;
        Result<ResourceSession> selected = selectWhenLoaded(components, FiveAdFormat.W320_H180, "w320h180");
        // Passing the error as the message shows why selection failed if polling ran out.
        assertTrue(String.valueOf(selected.error), selected.success);
        assertEquals("video-w320h180", selected.value.source.adId);
        // The first recorded request is the ad fetch; i carries the app id given to FiveAdConfig.
        AdServer.Request fetch = server.requests.get(0);
        assertEquals("ads", fetch.kind);
        assertEquals("5,8", fetch.params.get("af"));
        assertEquals("10001", fetch.params.get("i"));
        // only the ads of the formats asked came
        assertEquals(2, components.adLoader.getAdIds().size());

        File dir = new File(app.getFilesDir(), "com.elvovia.ad");
        assertTrue(new File(dir, "video-w320h180.response.json_SUCCESS").exists());
        assertTrue(new File(dir, "media_config.json_SUCCESS").exists());
        // The selected session's first cache entry is its video; contentType holds the file's path
        // here, and that file is compared with the sample resource.
        CacheEntry media = components.executor.findEntries(selected.value).get(0);
        try (InputStream sample = getClass().getResourceAsStream("/sample.mp4")) {
            assertArrayEquals(sample.readAllBytes(), Files.readAllBytes(new File(media.contentType).toPath()));
        }

        // a checked slot gets the ad the server picks among those held
        Result<ResourceSession> reward = selectWhenLoaded(components, FiveAdFormat.VIDEO_REWARD, "video-reward");
        // A capacity-one queue carries the listener's single outcome, session or error type, from
        // whichever thread calls back to the test thread; poll gives null after 10 s, which fails
        // assertSame.
        BlockingQueue<Object> loaded = new ArrayBlockingQueue<>(1);
        components.adLoader.requestAd(components.adController, FiveAdFormat.VIDEO_REWARD, "video-reward",
                new AdLoadListener() {
                    @Override
                    public void onAdLoaded(ResourceSession session) {
                        loaded.add(session);
                    }

                    @Override
                    public void onError(AdErrorType errorType) {
                        loaded.add(errorType);
                    }
                });
        // assertSame requires the listener to receive the very session object selectAd returned,
        // not an equal one.
        assertSame(reward.value, loaded.poll(10, TimeUnit.SECONDS));
        assertTrue(components.adLoader.isAdSelected("video-reward", reward.value.source.attributes));

        // The report is sent in the background, so the loop scans the recorded requests every 100
        // ms for up to about 5 s and keeps the last one of kind report.
        ErrorReporter.reportError(new IllegalStateException("broken"));
        AdServer.Request report = null;
        for (int i = 0; i < 50 && report == null; i++) {
            Thread.sleep(100);
            for (AdServer.Request request : server.requests) {
                report = request.kind.equals("report") ? request : report;
            }
        }
        JSONObject body = new JSONObject(report.body);
        // err holds the throwable's toString, class name then message.
        assertEquals("java.lang.IllegalStateException: broken", body.getString("err"));
        assertEquals(20180824, body.getInt("sv"));

        // Attributes go out as indexed pairs k0/v0 and k1/v1, in list order.
        FiveAd.getSingleton().sendMediaUserAttributes(
                Arrays.asList(new FiveAd.MediaUserAttribute("age", "30"), new FiveAd.MediaUserAttribute("sex", "f")));
        AdServer.Request attributes = null;
        for (int i = 0; i < 50 && attributes == null; i++) {
            Thread.sleep(100);
            for (AdServer.Request request : server.requests) {
                attributes = request.kind.equals("attributes") ? request : attributes;
            }
        }
        assertEquals(Arrays.asList("age", "30", "sex", "f"), Arrays.asList(attributes.params.get("k0"),
                attributes.params.get("v0"), attributes.params.get("k1"), attributes.params.get("v1")));
    }
}
