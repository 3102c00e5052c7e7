/*
 * Tests AdCacheStore2 as the selector that picks a cached ad for a format and a slot. setUp builds
 * it on file storage, an availability checker, a one-thread worker pool, the parsed media config
 * and an event scheduler. The checker and the selector share one AdAssets and one MemoryCacheStore
 * of counts, so counts written in a test change what selectAd returns. Each test caches an ad
 * whose resources are already marked complete, then checks the ad or the error type that selection
 * gives back.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdSelectionTest {
    private final ResponseParser parser = new ResponseParserImpl();
    private final AdAssets assets = new AdAssets();
    private final SessionRegistry registry = new SessionRegistry(assets);
    private final MemoryCacheStore counts = new MemoryCacheStore(new StringValueFactory());
    private final AtomicReference<ConfigResponse> config = new AtomicReference<>();
    private AdCacheStore2 selector;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileStorage storage = new FileStorage(context, parser);
        FiveAdConfig appConfig = new FiveAdConfig("app1");
        appConfig.formats = EnumSet.of(FiveAdFormat.W320_H180, FiveAdFormat.IN_FEED);
        EventDispatcher dispatcher = new EventDispatcher();
        AdEventScheduler scheduler = new AdEventScheduler(assets, new DefaultAdDistributor(),
                new AdRepositoryImpl(storage, new AdTimer(), dispatcher), new FetchPolicy(assets));
        WorkerPoolImpl pool = new WorkerPoolImpl(1);
        // The pool is started before the selector gets it, so any work the selector hands to the
        // pool can run.
        pool.start2();
        selector = new AdCacheStore2(storage, new AdAvailabilityChecker(context, appConfig, assets, new Random(), counts),
                pool, config, new AtomicReference<SoundSettings>(), counts, scheduler, new Random());
        // The scheduler needs the dispatcher and the selector needs the scheduler, so the selector
        // becomes the dispatcher's sink only after it exists.
        dispatcher.sink = selector;
        // The selector reads the config through this shared reference. The parsed config names
        // slot1, which is why slot1 is accepted below and slot2 is not.
        config.set(parser.parseConfig(Responses.CONFIG));
    }

    // caches the ad with its resources already loaded, so nothing is fetched
    private ResourceSession cache(String ots) throws Exception {
        ResourceSession session = ResourceSession.create(parser.parseItem(Responses.ad(ots, "http://127.0.0.1/" + ots + ".mp4")), assets, registry);
        for (CacheEntry entry : assets.findEntries(session)) {
            // Each entry gets a path built from its key and is flagged complete, so the checker
            // finds the ad's resources ready.
            entry.setHeaders("/" + entry.key, true, 100);
        }
        selector.addAd(session);
        return session;
    }

    @Test
    public void picksALoadedAdThatFitsSlotFormatAndCounts() throws Exception {
        // With nothing cached yet, the error is NO_CACHED_AD, not a slot error.
        assertEquals(AdErrorType.NO_CACHED_AD, selector.selectAd(FiveAdFormat.W320_H180, "slot1").error);
        ResourceSession session = cache("t1");

        Result<ResourceSession> picked = selector.selectAd(FiveAdFormat.W320_H180, "slot1");
        assertSame(session, picked.value);
        // Picking an ad does not by itself record it as selected for the slot.
        assertFalse(selector.isAdSelected("slot1", new CcId(1, 2, 3)));
        // slot2 is not in the config, so it is refused even though a fitting ad is cached.
        assertEquals(AdErrorType.BAD_SLOT_ID, selector.selectAd(FiveAdFormat.W320_H180, "slot2").error);
        // the slot takes IN_FEED, but the ad has no in-feed creative
        assertEquals(AdErrorType.NO_CACHED_AD, selector.selectAd(FiveAdFormat.IN_FEED, "slot1").error);
        // The ad parsed from Responses.ad carries the ids 1-2-3.
        assertEquals(Collections.singleton(new CcId(1, 2, 3)), selector.getAdIds());
    }

    @Test
    public void countsAndExpiryKeepAnAdOut() throws Exception {
        cache("t1");
        AdSlotEntry other = new AdSlotEntry();
        other.ad = new CcId(9, 9, 9);
        other.index = 1;
        // Counts for slot1 that name another ad, 9-9-9 at index 1, are enough to keep t1 out of
        // slot1.
        counts.putCounts("slot1", Collections.singletonList(other));
        assertEquals(AdErrorType.NO_CACHED_AD, selector.selectAd(FiveAdFormat.W320_H180, "slot1").error);

        counts.putCounts("slot1", Collections.<AdSlotEntry>emptyList());
        // Empty counts for the slot, then removeUnused with no ids to keep, clear the block so t1
        // can be picked again.
        counts.removeUnused(Collections.<CcId>emptyList());
        assertTrue(selector.selectAd(FiveAdFormat.W320_H180, "slot1").success);
        // After expiry the same ad is gone even though its resources are still complete.
        selector.expireAd(new CcId(1, 2, 3));
        assertEquals(AdErrorType.NO_CACHED_AD, selector.selectAd(FiveAdFormat.W320_H180, "slot1").error);
    }

    @Test
    public void anUnreadableResourceDropsItsAds() throws Exception {
        ResourceSession session = cache("t1");
        // Reporting the ad's first resource as unreadable cancels its session and drops every ad
        // that uses it, which leaves getAdIds empty.
        selector.onInaccessibleResource(session, assets.findEntries(session).get(0), AdErrorType.STORAGE_ERROR);
        assertTrue(session.isCancelled());
        assertTrue(selector.getAdIds().isEmpty());
    }
}
