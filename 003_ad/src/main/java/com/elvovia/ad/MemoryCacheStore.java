/*
 * Keeps ad timestamps, per-page counts and per-page flags in three hash maps, and every overridden
 * method is synchronized on the instance, so all three maps are read and changed under one lock.
 * removeUnused drops every ad missing from the expected collection from all three maps, then
 * deletes pages left with no ads. toString writes the maps as three sections of comma-separated
 * rows separated by blank lines. restore clears the maps and parses that same layout back,
 * skipping any malformed row.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MemoryCacheStore implements CacheStore2 {
    private static final String TAG = MemoryCacheStore.class.getName();
    /**
     * Keyed by ad alone; restore rebuilds it from the first text section.
     */
    private final Map<CcId, Long> timestamps = new HashMap<>();
    /**
     * Maps a page name to an ad-to-index map; putCounts replaces a page's inner map wholesale
     * rather than merging into it.
     */
    private final Map<String, Map<CcId, Integer>> counts = new HashMap<>();
    private final Map<String, Map<CcId, Boolean>> flags = new HashMap<>();
    private final AdHandle storage;

    MemoryCacheStore(AdHandleFactory factory) {
        storage = factory.create(TAG);
    }

    @Override
    public synchronized final Long getTimestamp(CcId ad) {
        return timestamps.get(ad);
    }

    @Override
    public synchronized final void putTimestamp(CcId ad, Long expiry) {
        timestamps.put(ad, expiry);
    }

    @Override
    public synchronized final Map<CcId, Integer> getCounts(String page) {
        // Returns the stored inner map itself rather than a copy, or null when the page has no
        // entry.
        return counts.get(page);
    }

    @Override
    public synchronized final void putCounts(String page, List<AdSlotEntry> countEntries) {
        // A fresh map is built on each call, so entries from earlier calls for this page are
        // discarded; if two entries share an ad, the later index wins, e.g. (A,0) then (A,3)
        // stores A→3.
        Map<CcId, Integer> countMap = new HashMap<>();
        for (AdSlotEntry entry : countEntries) {
            countMap.put(entry.ad, entry.index);
        }
        counts.put(page, countMap);
    }

    @Nullable
    @Override
    public synchronized final Map<CcId, Boolean> getFlags(String page) {
        return flags.get(page);
    }

    @Override
    public synchronized final void putFlags(String page, Map<CcId, Boolean> flagMap) {
        // The caller's map object is stored as is, so later changes the caller makes to it show up
        // in this store.
        flags.put(page, flagMap);
    }

    /**
     * Keeps only ads contained in expectedAds: timestamps lose other keys directly, and each page
     * map in counts and flags is pruned the same way. Pages left empty are removed, so an empty
     * collection clears all three maps.
     */
    @Override
    public synchronized final void removeUnused(Collection<CcId> expectedAds) {
        // gc
        pruneKeys(expectedAds, timestamps);
        // Entry sets are live views, so removing through their iterators removes pages from counts
        // and flags themselves.
        pruneEntries(expectedAds, counts.entrySet());
        pruneEntries(expectedAds, flags.entrySet());
    }

    /**
     * Works in two passes: the first prunes each page's inner map and records pages that end up
     * empty; the second removes those pages through the entry-set iterator, the one supported way
     * to remove during iteration without a ConcurrentModificationException.
     */
    private static <T> void pruneEntries(Collection<CcId> retainAds, Collection<Map.Entry<String, Map<CcId, T>>> maps) {
        // gc
        Set<String> removedKeys = new HashSet<>();
        for (Map.Entry<String, Map<CcId, T>> en : maps) {
            pruneKeys(retainAds, en.getValue());
            if (en.getValue().isEmpty()) {
                removedKeys.add(en.getKey());
            }
        }

        // make sure we don't keep empty entries
        new StringBuilder("gc: ").append(removedKeys);
        Iterator<Map.Entry<String, Map<CcId, T>>> iterator = maps.iterator();
        while (iterator.hasNext()) {
            if (removedKeys.contains(iterator.next().getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Keys to drop are gathered into a separate set first, because removing from the map while
     * iterating its key set would throw ConcurrentModificationException; removeAll on the key-set
     * view then removes those mappings from keyed itself.
     */
    private static void pruneKeys(Collection<CcId> retainAds, Map<CcId, ?> keyed) {
        Set<CcId> keySet = keyed.keySet();
        Set<CcId> removedAds = new HashSet<>();
        for (CcId ad : keySet) {
            if (!retainAds.contains(ad)) {
                removedAds.add(ad);
            }
        }
        new StringBuilder("gc: ").append(removedAds);
        keySet.removeAll(removedAds);
    }

    /**
     * Writes rows "campaignId,campaignVersion,creativeId,timestamp", then
     * "page,campaignId,campaignVersion,creativeId,index", then the same with a boolean. For
     * example, ad (1,2,3) with index 4 on page p gives "p,1,2,3,4". Every row ends in a newline.
     */
    @Override
    public synchronized String toString() {
        StringBuilder bob = new StringBuilder();
        for (Map.Entry<CcId, Long> entry : timestamps.entrySet()) {
            CcId ad = entry.getKey();
            bob.append(ad.campaignId);
            bob.append(',');
            bob.append(ad.campaignVersion);
            bob.append(',');
            bob.append(ad.creativeId);
            bob.append(',');
            bob.append(entry.getValue().toString());
            bob.append('\n');
        }
        // This newline follows the last row's own newline, so it forms the empty line that restore
        // counts as a section break; with no timestamps the output simply starts with it.
        bob.append("\n");

        for (Map.Entry<String, Map<CcId, Integer>> entry : counts.entrySet()) {
            String page = entry.getKey();
            for (Map.Entry<CcId, Integer> en : entry.getValue().entrySet()) {
                CcId ad = en.getKey();
                bob.append(page);
                bob.append(',');
                bob.append(ad.campaignId);
                bob.append(',');
                bob.append(ad.campaignVersion);
                bob.append(',');
                bob.append(ad.creativeId);
                bob.append(',');
                bob.append(en.getValue().toString());
                bob.append('\n');
            }
        }
        bob.append("\n");

        for (Map.Entry<String, Map<CcId, Boolean>> entry : flags.entrySet()) {
            String page = entry.getKey();
            for (Map.Entry<CcId, Boolean> en : entry.getValue().entrySet()) {
                CcId ad = en.getKey();
                bob.append(page);
                bob.append(',');
                bob.append(ad.campaignId);
                bob.append(',');
                bob.append(ad.campaignVersion);
                bob.append(',');
                bob.append(ad.creativeId);
                bob.append(',');
                bob.append(en.getValue().toString());
                bob.append('\n');
            }
        }
        return bob.toString();
    }

    /**
     * Clears all maps first, so a null or empty string leaves the store empty. Each empty line
     * advances the section counter: 0 is timestamps, 1 is counts and 2 is flags, and lines in any
     * later section match no case and are ignored.
     */
    @Override
    public final synchronized void restore(String s) {
        timestamps.clear();
        counts.clear();
        flags.clear();
        if (s == null || s.equals("")) {
            return;
        }

        int section = 0;

        // String.split drops trailing empty strings but keeps leading ones. The final newlines
        // from toString therefore add no section, while a leading newline from an empty timestamps
        // map still moves the next rows into section 1.
        for (String t : s.split("\n")) {
            if (t.equals("")) {
                ++section;
                continue;
            }
            switch (section) {
                case 0:
                    // Needs exactly four fields, trimmed of whitespace; e.g. "1,2,3,1000" restores
                    // ad (1,2,3) with timestamp 1000, and a non-numeric field skips the row.
                    String[] components0 = t.split(",");
                    if (components0.length != 4) {
                        break;
                    }
                    try {
                        int el0 = Integer.parseInt(components0[0].trim());
                        int el1 = Integer.parseInt(components0[1].trim());
                        int el2 = Integer.parseInt(components0[2].trim());
                        long val = Long.parseLong(components0[3].trim());
                        CcId ad = new CcId(el0, el1, el2);
                        timestamps.put(ad, val);
                    } catch (NumberFormatException e) {
                        // ignore the current item and continue
                    }
                    break;

                case 1:
                    // Five fields: page name, three ad id parts and the index; a page's inner map
                    // is created when its first row is read.
                    String[] components1 = t.split(",");
                    if (components1.length != 5) {
                        break;
                    }
                    try {
                        String el0 = components1[0].trim();
                        int ad0 = Integer.parseInt(components1[1].trim());
                        int ad1 = Integer.parseInt(components1[2].trim());
                        int ad2 = Integer.parseInt(components1[3].trim());
                        int val = Integer.parseInt(components1[4].trim());
                        if (!counts.containsKey(el0)) {
                            counts.put(el0, new HashMap<CcId, Integer>());
                        }
                        counts.get(el0).put(new CcId(ad0, ad1, ad2), val);
                    } catch (NumberFormatException e) {
                        // ignore the current item and continue
                    }
                    break;

                case 2:
                    String[] components2 = t.split(",");
                    if (components2.length != 5) {
                        break;
                    }
                    try {
                        String el0 = components2[0].trim();
                        int ad0 = Integer.parseInt(components2[1].trim());
                        int ad1 = Integer.parseInt(components2[2].trim());
                        int ad2 = Integer.parseInt(components2[3].trim());
                        // Boolean.parseBoolean does not throw: any text other than "true",
                        // ignoring case, reads as false. Only the three id fields can make a flag
                        // row be skipped.
                        boolean val = Boolean.parseBoolean(components2[4].trim());
                        if (!flags.containsKey(el0)) {
                            flags.put(el0, new HashMap<CcId, Boolean>());
                        }
                        flags.get(el0).put(new CcId(ad0, ad1, ad2), val);
                    } catch (NumberFormatException e) {
                        // ignore the current item and continue
                    }
            }
        }
    }
}
