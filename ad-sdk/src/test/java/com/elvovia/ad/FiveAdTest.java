package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine as FiveAd starts it, against a server on this machine: config fetch, ad cache files,
 * media download, selection, and error reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FiveAdTest {
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private HttpServer server;

    private void answer(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        System.clearProperty(AdUrlBuilder2.SERVER_SETTING);
        server.stop(0);
    }

    @Test
    public void fetchesCachesDownloadsSelectsAndReports() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/ad")) {
                answer(exchange, 200, Responses.payload(base + "/m.mp4").getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/m.mp4")) {
                answer(exchange, 200, new byte[50000], "video/mp4");
            } else {
                answer(exchange, 200, new byte[0], "text/plain");
            }
        });
        server.start();
        System.setProperty(AdUrlBuilder2.SERVER_SETTING, base);

        Application app = RuntimeEnvironment.getApplication();
        FiveAdConfig config = new FiveAdConfig("app1");
        config.formats = EnumSet.of(FiveAdFormat.W320_H180);
        FiveAd.initialize(app, config);
        assertTrue(FiveAd.isInitialized());
        assertEquals(20180824, FiveAd.getSingleton().getVersion());

        AdComponents components = AppEnvironment.getInstance().components;
        Result<ResourceSession> selected = components.adLoader.selectAd(FiveAdFormat.W320_H180, "slot1");
        for (int i = 0; i < 100 && !selected.success; i++) {
            Thread.sleep(100);
            selected = components.adLoader.selectAd(FiveAdFormat.W320_H180, "slot1");
        }
        assertTrue(String.valueOf(selected.error), selected.success);
        assertEquals("t1", selected.value.source.adId);
        Uri fetch = Uri.parse(requests.get(0));
        assertEquals("/ad", fetch.getPath());
        assertEquals("5", fetch.getQueryParameter("af"));
        assertEquals("app1", fetch.getQueryParameter("i"));

        File dir = new File(app.getFilesDir(), "com.elvovia.ad");
        assertTrue(new File(dir, "t1.response.json_SUCCESS").exists());
        assertTrue(new File(dir, "media_config.json_SUCCESS").exists());
        CacheEntry media = components.executor.findEntries(selected.value).get(0);
        assertEquals(50000, new File(media.contentType).length());
        assertTrue(new String(Files.readAllBytes(new File(dir, "ad_mutable_meta_data.csv").toPath()),
                StandardCharsets.UTF_8).contains("9,9,9,5000"));

        ErrorReporter.reportError(new IllegalStateException("broken"));
        for (int i = 0; i < 50 && !bodies.containsKey("/ander"); i++) {
            Thread.sleep(100);
        }
        JSONObject report = new JSONObject(bodies.get("/ander"));
        assertEquals("java.lang.IllegalStateException: broken", report.getString("err"));
        assertEquals(20180824, report.getInt("sv"));
    }
}
