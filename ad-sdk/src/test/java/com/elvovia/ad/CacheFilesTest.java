/*
 * Tests FileStorage, which keeps ads, the media config, sound settings, user attributes and slot
 * metadata as files in the app's com.elvovia.ad directory. Each file has a companion _SUCCESS
 * marker: without the marker, a file counts as never written and is deleted when it is read. Most
 * reads go through a second FileStorage on the same directory. clearExpired compares the stored
 * SDK version file, and if it differs, wipes everything except the user config. setUp clears the
 * directory, so each test starts empty.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private Context context;
    private FileStorage storage;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        storage = new FileStorage(context, new ResponseParserImpl());
        dir = new File(context.getFilesDir(), "com.elvovia.ad");
        // Clearing first keeps files from an earlier test out of the listings below.
        assertTrue(storage.clearAll().success);
    }

    @Test
    public void writesAndReadsBackAdsConfigAndAttributes() throws Exception {
        ResponseParser parser = new ResponseParserImpl();
        Ad ad = parser.parseItem(Responses.ad("t1", "http://127.0.0.1/m.mp4"));
        assertTrue(storage.saveAd(ad).success);
        assertTrue(storage.saveMediaConfig(parser.parseConfig(Responses.CONFIG)).success);
        SoundSettings sound = new SoundSettings();
        sound.soundEnabled = Ad.FlagState.DISABLED;
        assertTrue(storage.saveAdInfo(sound).success);
        assertTrue(storage.saveMediaUserAttributes(Arrays.asList(new FiveAd.MediaUserAttribute("age", "30"),
                new FiveAd.MediaUserAttribute("", ""))).success);

        // A second instance on the same directory reads what the first one wrote.
        FileStorage reopened = new FileStorage(context, parser);
        List<Ad> ads = reopened.listAds().value.items;
        assertEquals(1, ads.size());
        assertEquals(new CcId(1, 2, 3), ads.get(0).attributes);
        // listAdIds yields the saved media config text, which is parsed again here. listMediaIds
        // below yields the saved sound settings.
        assertEquals("slot1", parser.parseConfig(reopened.listAdIds().value).entries.get(0).name);
        assertEquals(Ad.FlagState.DISABLED, SoundSettings.parse(reopened.listMediaIds().value).soundEnabled);
        List<FiveAd.MediaUserAttribute> attributes = reopened.loadMediaUserAttributes().value;
        assertEquals("30", attributes.get(0).value);
        assertEquals("", attributes.get(1).key);

        // a response without its marker counts as never written, and goes
        new File(dir, "t1.response.json_SUCCESS").delete();
        assertTrue(reopened.listAds().value.items.isEmpty());
        // Listing without the marker also deletes the response file itself.
        assertFalse(new File(dir, "t1.response.json").exists());
    }

    @Test
    public void countsAndSelectionsSurviveTheMetadataFile() {
        MemoryCacheStore store = new MemoryCacheStore(new StringValueFactory());
        AdSlotEntry count = new AdSlotEntry();
        count.ad = new CcId(1, 2, 3);
        count.index = 4;
        store.putCounts("slot1", Collections.singletonList(count));
        store.putTimestamp(new CcId(5, 6, 7), 9000L);
        store.putFlags("slot1", new java.util.HashMap<>(Collections.singletonMap(new CcId(1, 2, 3), true)));
        // saveExpiry writes the whole store: counts, timestamps and flags.
        assertTrue(storage.saveExpiry(store).success);

        MemoryCacheStore restored = new MemoryCacheStore(new StringValueFactory());
        // listSlotIds returns that saved metadata, and restore loads it into an empty store.
        restored.restore(new FileStorage(context, new ResponseParserImpl()).listSlotIds().value);
        assertEquals(Integer.valueOf(4), restored.getCounts("slot1").get(new CcId(1, 2, 3)));
        assertEquals(Long.valueOf(9000L), restored.getTimestamp(new CcId(5, 6, 7)));
        assertTrue(restored.getFlags("slot1").get(new CcId(1, 2, 3)));

        // Only 5-6-7 is kept. The counts for slot1 named only 1-2-3, so the whole slot entry goes,
        // while 5-6-7's timestamp stays.
        restored.removeUnused(Collections.singletonList(new CcId(5, 6, 7)));
        assertNull(restored.getCounts("slot1"));
        assertEquals(Long.valueOf(9000L), restored.getTimestamp(new CcId(5, 6, 7)));
    }

    @Test
    public void anotherSdkVersionWipesAllButTheUserConfig() throws Exception {
        assertTrue(storage.saveAdInfo(new SoundSettings()).success);
        // With no version file yet, clearExpired writes the SDK's own version string.
        assertTrue(storage.clearExpired().success);
        assertEquals("20180824", new String(Files.readAllBytes(new File(dir, "sdk.version").toPath()), StandardCharsets.UTF_8));
        assertTrue(storage.saveMediaConfig(new ResponseParserImpl().parseConfig(Responses.CONFIG)).success);
        // With a matching version, clearExpired leaves the media config in place.
        assertTrue(storage.clearExpired().success);
        assertTrue(new File(dir, "media_config.json").exists());

        try (FileOutputStream out = new FileOutputStream(new File(dir, "sdk.version"))) {
            out.write("20180113".getBytes(StandardCharsets.UTF_8));
        }
        // With a different version written, clearExpired deletes everything except the version
        // file, user_config.txt (written by saveAdInfo) and their markers.
        assertTrue(storage.clearExpired().success);
        assertEquals(Arrays.asList("sdk.version", "sdk.version_SUCCESS", "user_config.txt", "user_config.txt_SUCCESS"),
                sorted(dir.list()));
    }

    @Test
    public void entryReadsItsFileAndMarker() throws Exception {
        CacheEntry entry = new CacheEntry("http://127.0.0.1/m.mp4", false);
        // Opening the output stream creates the entry's file. listFilePaths then holds exactly the
        // value the entry keeps in contentType.
        FileOutputStream out = storage.openOutputStream(entry).value;
        out.write(new byte[10]);
        out.close();
        assertEquals(Collections.singletonList(entry.contentType), Arrays.asList(storage.listFilePaths().toArray()));

        CacheEntry again = new CacheEntry("http://127.0.0.1/m.mp4", false);
        assertTrue(storage.readIntoEntry(again).success);
        // receivedBytes comes from the file's length, 10. completed stays false because the marker
        // is not written yet.
        assertEquals(10, again.receivedBytes);
        assertFalse(again.completed);
        // touchFile writes the marker, so the next read finds the entry complete.
        assertTrue(storage.touchFile(again).success);
        assertTrue(storage.readIntoEntry(again).success);
        assertTrue(again.completed);

        CacheEntry missing = new CacheEntry("http://127.0.0.1/none.mp4", true);
        // A missing file is not an error: the read succeeds, contentType stays null and no bytes
        // are counted.
        assertTrue(storage.readIntoEntry(missing).success);
        assertNull(missing.contentType);
        assertEquals(0, missing.receivedBytes);
    }

    @Test
    public void aFailedDownloadEndsTheWaitForItsFirstBytes() {
        CacheEntry entry = new CacheEntry("http://127.0.0.1/m.mp4", false);
        List<String> results = new ArrayList<>();
        // preload waits for the entry's first 100 bytes. Failing the entry ends that wait, and the
        // callback has already run when fail returns, with no looper idled.
        new FileChunkReader(storage, entry).preload(100, new LoadCallback() {
            @Override public void onSuccess() { results.add("success"); }
            @Override public void onFailure() { results.add("failure"); }
        });
        entry.fail(AdErrorType.NETWORK_CONNECTION_ERROR);
        assertEquals(Collections.singletonList("failure"), results);
    }

    /**
     * dir.list() gives names in no set order, so they are sorted before comparing. Arrays.asList
     * is backed by the array, so sorting it in place is allowed.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = Arrays.asList(names);
        Collections.sort(list);
        return list;
    }
}
