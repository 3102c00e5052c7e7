/*
 * Checks the request URLs AdUrlBuilder2 builds: the ad payload, the slot check, an event report,
 * an error report and the user attributes, plus the log base URL. Each URL is built on a worker
 * thread, then parsed with Uri so that path and query parameters can be compared one by one. A
 * system property named by SERVER_SETTING sends every request to one given server. Without it,
 * each kind of request goes to its own host. The config is a test config with two formats, which
 * shows in the test and af parameters.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AdUrlBuilder2Test {
    /**
     * One worker thread builds every URL in these tests, and tearDown shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AdUrlBuilder builder;
    private ResourceSession session;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FiveAdConfig config = new FiveAdConfig("app1");
        config.formats = EnumSet.of(FiveAdFormat.W320_H180, FiveAdFormat.IN_FEED);
        // A test config makes the payload carry test=1.
        config.isTest = true;
        builder = new AdUrlBuilder2(context, config, new AndroidDeviceInfo(context), new LocationTracker(context), new Placeholder());
        AdAssets assets = new AdAssets();
        // The session wraps ad t1, whose ids are 1-2-3. The report and check URLs below take their
        // values from it.
        session = ResourceSession.create(new ResponseParserImpl().parseItem(Responses.ad("t1", "http://127.0.0.1/m.mp4")),
                assets, new SessionRegistry(assets));
    }

    @After
    public void tearDown() {
        // System properties are shared by the whole JVM, so the setting is cleared to keep later
        // tests on the default hosts.
        System.clearProperty(AdUrlBuilder2.SERVER_SETTING);
        worker.shutdown();
    }

    // the advertising id, which every URL carries, can't be read on the main thread
    private Uri build(Callable<String> url) throws Exception {
        // get() blocks until the URL is built, and it rethrows a failure from the builder wrapped
        // in an ExecutionException.
        return Uri.parse(worker.submit(url).get());
    }

    @Test
    public void requestsGoToTheServerTheSettingNames() throws Exception {
        System.setProperty(AdUrlBuilder2.SERVER_SETTING, "http://127.0.0.1:8123");
        Uri payload = build(() -> builder.buildPayload(Arrays.asList(new CcId(1, 2, 3), new CcId(4, 5, 6))));
        // With the query cleared, only scheme, host and path are left, and those must be the
        // setting's server plus /ad.
        assertEquals("http://127.0.0.1:8123/ad", payload.buildUpon().clearQuery().toString());
        assertEquals("20180824", payload.getQueryParameter("sv"));
        // af lists a code for each configured format. The check URL below shows that W320_H180
        // alone gives 5.
        assertEquals("3,5", payload.getQueryParameter("af"));
        // Each CcId is written as its three numbers joined by dashes, and the ids are joined by
        // commas.
        assertEquals("1-2-3,4-5-6", payload.getQueryParameter("cc"));
        assertEquals("app1", payload.getQueryParameter("i"));
        assertEquals("1", payload.getQueryParameter("test"));
        assertFalse(payload.getQueryParameter("ty").isEmpty());

        Uri check = build(() -> builder.buildRequestUrl("slot1", FiveAdFormat.W320_H180,
                Collections.singletonList(new Pair(session.source, AdStatus.COMPLETE))));
        assertEquals("/chk", check.getPath());
        assertEquals("5", check.getQueryParameter("af"));
        // The ads value starts with the ad's 1.2.3 ids and ends with t1, the value passed to
        // Responses.ad.
        assertEquals("1.2.3.2.1.t1", check.getQueryParameter("ads"));

        Uri report = build(() -> builder.buildAdUrl("bc", session, FiveAdFormat.W320_H180, new RequestId("n"), "slot1",
                1234L, false, 2, true, Collections.singletonMap("tp", "1")));
        assertEquals("/bc", report.getPath());
        // Worked through: t is t1, a/av/c are the ad's ids 1, 2 and 3, sl is the slot, v has three
        // decimals, pt is the int 2, it is the long 1234, chk=1 comes from the true flag, and the
        // extra map adds tp=1.
        assertEquals(Arrays.asList("t1", "2", "1", "2", "3", "slot1", "0.000", "2", "1234", "1", "1"),
                Arrays.asList(report.getQueryParameter("t"), report.getQueryParameter("at"), report.getQueryParameter("a"),
                        report.getQueryParameter("av"), report.getQueryParameter("c"), report.getQueryParameter("sl"),
                        report.getQueryParameter("v"), report.getQueryParameter("pt"), report.getQueryParameter("it"),
                        report.getQueryParameter("chk"), report.getQueryParameter("tp")));

        Uri error = build(() -> builder.buildErrorUrl(null, "slot1", AdErrorType.NO_FILL, session, null, null, null, null));
        assertEquals("/err", error.getPath());
        assertEquals("3", error.getQueryParameter("c"));
        assertEquals("19", error.getQueryParameter("dc"));
        assertEquals("3", error.getQueryParameter("cr"));
        // A null argument leaves its parameter out instead of writing an empty value.
        assertNull(error.getQueryParameter("ld"));
        // The log base URL also follows the setting: the server plus /ander.
        assertEquals("http://127.0.0.1:8123/ander", builder.getBaseUrl());
    }

    @Test
    public void numbersKeepTheirDecimalPointInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes a comma as its decimal separator, so these checks fail if the
        // builder formats numbers with the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            Uri payload = build(() -> builder.buildPayload(Collections.<CcId>emptyList()));
            assertEquals("1.000", payload.getQueryParameter("dpr"));
            Uri check = build(() -> builder.buildRequestUrl("slot1", FiveAdFormat.W320_H180,
                    Collections.<Pair>emptyList()));
            // v must be one digit, a point and three digits, whatever the locale.
            assertTrue(check.getQueryParameter("v").matches("\\d\\.\\d{3}"));
        } finally {
            // The default locale is restored in finally so that a failing assertion cannot leave
            // German formatting behind for other tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void withoutTheSettingRequestsGoToTheGivenHosts() throws Exception {
        // Without the setting, ad payloads go to the ad host, user attributes go to the data host,
        // and the log base URL uses the log host.
        assertEquals("ad2.ads.example", build(() -> builder.buildPayload(Collections.<CcId>emptyList())).getHost());
        Uri attributes = build(() -> builder.buildUserAttributes(Arrays.asList(new FiveAd.MediaUserAttribute("age", "30"))));
        assertEquals("https://data.ads.example/mua", attributes.buildUpon().clearQuery().toString());
        // The first attribute's value is sent as v0.
        assertEquals("30", attributes.getQueryParameter("v0"));
        assertEquals("https://log.ads.example/ander", builder.getBaseUrl());
    }
}
