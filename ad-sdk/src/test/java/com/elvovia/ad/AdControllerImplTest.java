/*
 * Starts a local HTTP server with two endpoints: /chk answers ad checks according to the slot
 * named in the query, and /err records each error report it receives. The SDK is pointed at this
 * server through a system property before the components are built. Each test drives the
 * controller or the loader with callbacks that add their result to one shared queue. It then waits
 * up to ten seconds for the next entry, so every call must leave exactly one outcome there, or the
 * next poll reads a stale one.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Ad checks and error reports against a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AdControllerImplTest {
    /**
     * Holds at most ten entries; add throws once it is full, so tests must poll what they cause.
     */
    private final BlockingQueue<Object> outcomes = new ArrayBlockingQueue<>(10);
    private HttpServer server;
    private AdComponents components;

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells the server there is no body, which is the case for the empty
        // answers of forbidden, down and empty.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chk", exchange -> {
            // Keeps only the sl value: "a=1&sl=down&b=2" becomes "down". A query without sl does
            // not match and stays whole, so it falls to the default answer.
            String slot = exchange.getRequestURI().getQuery().replaceAll(".*[?&]?sl=([^&]*).*", "$1");
            switch (slot) {
                case "forbidden": answer(exchange, 403, ""); break;
                case "down": answer(exchange, 503, ""); break;
                case "empty": answer(exchange, 200, ""); break;
                case "bad": answer(exchange, 200, "{\"ad\":"); break;
                case "none": answer(exchange, 200, "{}"); break;
                default: answer(exchange, 200, "{\"ad\":{\"a\":1,\"av\":2,\"c\":3}}");
            }
        });
        server.createContext("/err", exchange -> {
            // Joins the query and the body with one space, which is the shape
            // errorsAreReportedWithTheirCodes checks.
            outcomes.add(exchange.getRequestURI().getQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, "");
        });
        server.start();
        System.setProperty(AdUrlBuilder2.SERVER_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
        FiveAdConfig config = new FiveAdConfig("app1");
        config.formats = EnumSet.of(FiveAdFormat.W320_H180);
        components = new AdComponents(RuntimeEnvironment.getApplication(), config);
    }

    @After
    public void tearDown() {
        // Cleared so that no later test reads this server's port.
        System.clearProperty(AdUrlBuilder2.SERVER_SETTING);
        server.stop(0);
    }

    /**
     * Returns the first outcome, or null if none arrives within ten seconds.
     */
    private Object check(String slot, List<Pair> ads) throws InterruptedException {
        components.adController.loadAd(FiveAdFormat.W320_H180, slot, ads, new AdRequestCallback() {
            @Override
            public void onAdSelected(CcId adId) {
                outcomes.add(adId);
            }

            @Override
            public void onError(AdErrorType errorType) {
                outcomes.add(errorType);
            }
        });
        return outcomes.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void adChecksMapTheServersAnswers() throws Exception {
        ResourceSession session = ResourceSession.create(new ResponseParserImpl().parseItem(Responses.ad("t1", "http://127.0.0.1/m.mp4")),
                components.executor, components.fileUtil);
        List<Pair> ads = Collections.singletonList(new Pair(session.source, AdStatus.COMPLETE));

        // The server would pick an ad for slot1, so this error comes from the empty list of cached
        // ads.
        assertEquals(AdErrorType.NO_CACHED_AD_IN_AD_CHECK_TIME, check("slot1", Collections.<Pair>emptyList()));
        // The default body's a, av and c fields become the returned id.
        assertEquals(new CcId(1, 2, 3), check("slot1", ads));
        // Each slot below selects one server answer, so each line pins the mapping from one answer
        // to one error type.
        assertEquals(AdErrorType.BAD_APP_ID, check("forbidden", ads));
        assertEquals(AdErrorType.NETWORK_SERVER_ERROR, check("down", ads));
        assertEquals(AdErrorType.NO_FILL, check("empty", ads));
        assertEquals(AdErrorType.NETWORK_RESPONSE_ERROR, check("bad", ads));
        assertEquals(AdErrorType.NO_SELECTABLE_CACHED_AD, check("none", ads));
    }

    @Test
    public void aCheckedSlotGetsTheCachedAdTheServerPicks() throws Exception {
        // Turns the chk flag on in the config so that the loader asks the server before choosing a
        // cached ad.
        components.mediaConfigRef.set(new ResponseParserImpl().parseConfig(Responses.CONFIG.replace("\"chk\":false", "\"chk\":true")));
        ResourceSession session = ResourceSession.create(new ResponseParserImpl().parseItem(Responses.ad("t1", "http://127.0.0.1/m.mp4")),
                components.executor, components.fileUtil);
        for (CacheEntry entry : components.executor.findEntries(session)) {
            entry.setHeaders("/" + entry.key, true, 100);
        }
        components.adLoader.addAd(session);
        components.adLoader.requestAd(components.adController, FiveAdFormat.W320_H180, "slot1", new AdLoadListener() {
            @Override
            public void onAdLoaded(ResourceSession loaded) {
                outcomes.add(loaded);
            }

            @Override
            public void onError(AdErrorType errorType) {
                outcomes.add(errorType);
            }
        });
        // assertSame requires the loader to hand back the very session it was given, not an equal
        // copy.
        assertSame(session, outcomes.poll(10, TimeUnit.SECONDS));
        // The loader also records the server's pick against the slot.
        assertTrue(components.adLoader.isAdSelected("slot1", new CcId(1, 2, 3)));
    }

    @Test
    public void errorsAreReportedWithTheirCodes() throws Exception {
        components.adController.reportAdRequest(null, "slot1", AdErrorType.STORAGE_ERROR, "disk full", null,
                FiveAdFormat.W320_H180, null, null, null);
        String report = (String) outcomes.poll(10, TimeUnit.SECONDS);
        // The query must carry these code pairs and the slot; the body, after the space added by
        // the /err handler, must be the message.
        assertTrue(report.contains("c=5&dc=21&") && report.contains("sl=slot1") && report.contains("af=5"));
        assertTrue(report.endsWith(" disk full"));
    }
}
