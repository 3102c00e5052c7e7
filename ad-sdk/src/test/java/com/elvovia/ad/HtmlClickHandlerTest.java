package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The HTML creative: its page from the template and cached files, and its links as ad actions. */
public class HtmlClickHandlerTest {
    private final List<String> calls = new ArrayList<>();
    private final HtmlClickHandler.HtmlClickCallback callback = new HtmlClickHandler.HtmlClickCallback() {
        @Override public void onClick() { calls.add("click"); }
        @Override public void onClose() { calls.add("close"); }
        @Override public void onAnswer(int answer) { calls.add("answer " + answer); }
        @Override public void onError(Throwable e) { calls.add("error"); }
    };

    /**
     * Puts an entry into the cache map its hasReferrer flag picks, persistentEntries or
     * transientEntries, keyed by URL; setHeaders takes the file path first.
     */
    private static void cached(AdAssets cache, Ad.AdSlotEntry entry, String path) {
        CacheEntry file = new CacheEntry(entry.url, entry.hasReferrer);
        file.setHeaders(path, true, 1);
        (entry.hasReferrer ? cache.persistentEntries : cache.transientEntries).put(entry.url, file);
    }

    @Test
    public void pageFromTemplateAndCachedFiles() {
        AdAssets cache = new AdAssets();
        Ad.AdSlotEntry image = Ad.newEntry("http://127.0.0.1/i.png");
        // The second argument names the entry, so the template reaches it as resource:logo through
        // template.urls.
        Ad.AdSlotEntry logo = Ad.newEntry("http://127.0.0.1/l.png", "logo");
        cached(cache, image, "/data/i");
        cached(cache, logo, "/data/l");
        Ad.AdContent.Sprite template = new Ad.AdContent.Sprite();
        template.name = "<img src='{{image}}'><img src='{{resource:logo}}'><a href='{{install-url}}'>"
                + "<a href='{{back-url}}'><a href='{{choice12-url}}'>";
        template.urls = Collections.singletonList(logo);

        assertEquals("<img src='file:///data/i'><img src='file:///data/l'>"
                        + "<a href='https://macro.ads.example/click'><a href='https://macro.ads.example/close'>"
                        + "<a href='https://macro.ads.example/choice12'>",
                HtmlClickHandler.buildHtml(cache, template, image));
        // an image not cached yet stays a placeholder
        assertTrue(HtmlClickHandler.buildHtml(new AdAssets(), template, image).startsWith("<img src='{{image}}'>"));
    }

    @Test
    public void linksAsActions() {
        assertTrue(HtmlClickHandler.handleMacro("https://macro.ads.example/click", callback));
        assertTrue(HtmlClickHandler.handleMacro("https://macro.ads.example/close", callback));
        assertTrue(HtmlClickHandler.handleMacro("https://macro.ads.example/choice12", callback));
        // choiceX has no number after choice, yet it is still handled: onError, then onAnswer(-1),
        // as the call list shows.
        assertTrue(HtmlClickHandler.handleMacro("https://macro.ads.example/choiceX", callback));
        // any other page, the replay link among them, loads in the view
        assertFalse(HtmlClickHandler.handleMacro("https://macro.ads.example/replay", callback));
        assertEquals("[click, close, answer 12, error, answer -1]", calls.toString());
    }
}
