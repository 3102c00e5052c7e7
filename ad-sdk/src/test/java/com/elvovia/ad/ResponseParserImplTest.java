/*
 * Runs ResponseParserImpl over the JSON texts built by Responses. It checks the full payload (ads,
 * config, cached-ad operations and slot weights), a check answer and a single stored ad, and it
 * checks that broken inputs throw JSONException. The last test swaps the ad's layout entry for an
 * end-screen one and checks that the button image's URL is among the URLs the parsed ad lists.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserImplTest {
    private final ResponseParser parser = new ResponseParserImpl();

    @Test
    public void parsesAdsConfigAndCounts() throws Exception {
        // The payload holds ad "t1" for slot1, one config entry, one cached-ad operation and
        // slot1's weights.
        AdPayload payload = parser.parsePayload(Responses.payload("http://127.0.0.1/m.mp4"));

        Ad ad = payload.items.get(0);
        assertEquals("t1", ad.adId);
        // The ad's "cm", "cmv" and "cr" values (1, 2, 3) form its CcId.
        assertEquals(new CcId(1, 2, 3), ad.attributes);
        assertEquals(AdSize.SizeType.W320_H180, ad.size.sizeType);
        assertEquals(ViewType.TYPE_2, ad.type);
        assertEquals(Ad.RedirectMode.REDIRECT_IN_WEBVIEW, ad.redirectMode);
        assertEquals("http://127.0.0.1/m.mp4", ad.primaryUrl.url);
        assertEquals("slot1", ad.tags.get(0).name);
        Ad.AdContent content = ad.contents.get(0);
        assertEquals(7, (int) content.contentId);
        // Layout entry 7, whose "clk" has "t":2 and "ms":500, becomes a REDIRECT end action with
        // value 500.
        assertEquals(Ad.AdContent.ActionType.REDIRECT, content.endActions.action.type);
        assertEquals(500, (int) content.endActions.action.value);

        ConfigResponse.FormatEntry entry = payload.config.entries.get(0);
        // The config's "f":[5,3] keeps its order: W320_H180, then IN_FEED.
        assertEquals(Arrays.asList(FiveAdFormat.W320_H180, FiveAdFormat.IN_FEED), entry.formats);
        // A new String instance makes this lookup pass only if slot names are compared by equals,
        // not by identity.
        assertEquals(300, payload.config.getSettingsFor(new String("slot1")).timeoutMs);
        assertEquals(Arrays.asList(4, 5), payload.config.ids);
        // The "cc" entry with "t":1 and "npt":5000 becomes this operation.
        assertEquals(CachedAdOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS, payload.banners.get(0).operationType);
        assertEquals(5000L, (long) payload.banners.get(0).nextPlayableTimestampMs);
        // slot1's weight entry "s":10 comes through as index 10 for CcId(1,2,3).
        assertEquals(new CcId(1, 2, 3), payload.itemMap.get("slot1").get(0).ad);
        assertEquals(10, (int) payload.itemMap.get("slot1").get(0).index);
    }

    @Test
    public void parsesSelectionAndStoredAd() throws Exception {
        assertEquals(new CcId(4, 5, 6), parser.parseEntry("{\"ad\":{\"a\":4,\"av\":5,\"c\":6}}").adRef);
        assertNull(parser.parseEntry("{}").adRef);
        Ad stored = parser.parseItem(Responses.ad("t2", "http://127.0.0.1/n.mp4"));
        assertEquals("t2", stored.adId);
        // landingUrl carries the ad's JSON text, so its "ots" value shows up in it.
        assertTrue(stored.landingUrl.contains("\"ots\":\"t2\""));
        // 15000 matches the ad's "mms" value.
        assertEquals(15000, (int) stored.priority);
    }

    @Test
    public void rejectsMalformedJson() {
        String ad = Responses.ad("t1", "http://127.0.0.1/m.mp4");
        // The uncommented cases drop the ad's width, change "fqt" from 1 to 7, and put format code
        // 99 into the config.
        for (String bad : new String[] {
                "not json",
                "{\"ads\":[],\"cc\":[]}",                             // no "mcfg"
                "{\"ads\":{},\"mcfg\":" + Responses.CONFIG + ",\"cc\":[]}", // "ads" not an array
                "{\"ads\":[" + ad.replace("\"w\":320,", "") + "],\"mcfg\":" + Responses.CONFIG + ",\"cc\":[]}",
                "{\"ads\":[" + ad.replace("\"fqt\":1", "\"fqt\":7") + "],\"mcfg\":" + Responses.CONFIG + ",\"cc\":[]}",
                "{\"ads\":[],\"mcfg\":" + Responses.CONFIG.replace("[5,3]", "[5,99]") + ",\"cc\":[]}"}) {
            try {
                parser.parsePayload(bad);
                fail("parsed " + bad);
            } catch (JSONException expected) {
                // every failure comes as JSONException
            }
        }
        // parseConfig rejects an object without "ds" and a top-level array.
        for (String bad : new String[] {"{\"sn\":true}", "[]"}) {
            try {
                parser.parseConfig(bad);
                fail("parsed " + bad);
            } catch (JSONException expected) {
            }
        }
        try {
            parser.parseEntry("{\"ad\":{\"a\":4}}");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void aButtonImageOfTheEndScreenIsAFileOfTheAd() throws Exception {
        // The first argument must match the "cfgs" text in Responses.ad exactly, since otherwise
        // replace leaves the ad unchanged and the test fails on listed.
        String ad = Responses.ad("t3", "http://127.0.0.1/m.mp4").replace(
                "\"cfgs\":[{\"id\":7,\"w32h18\":{\"clk\":{\"t\":2,\"ms\":500}}}]",
                "\"cfgs\":[{\"id\":7,\"fs\":{\"fen\":{\"con\":true,\"sn\":1},\"fex\":{\"sn\":1},"
                + "\"fmid\":{\"t\":1,\"p\":{\"o\":0,\"sw\":false,\"vc\":1,\"bc\":1}},"
                + "\"fpost\":{\"tp\":1,\"cta\":{\"o\":0,\"sw\":false,\"bc\":0,\"bns\":[{\"t\":2,"
                + "\"o\":{\"t\":2,\"iu\":{\"u\":\"http://127.0.0.1/button.png\"}},"
                + "\"s\":{\"pw\":0.5,\"pr\":0.7,\"lw\":0.5,\"lr\":0.15}}]}}}}]");
        boolean listed = false;
        // collectUrls is scanned for the button image's URL, which is set only inside the end
        // screen's CTA buttons.
        for (Ad.AdSlotEntry entry : parser.parseItem(ad).collectUrls()) {
            listed |= "http://127.0.0.1/button.png".equals(entry.url);
        }
        assertTrue(listed);
    }
}
