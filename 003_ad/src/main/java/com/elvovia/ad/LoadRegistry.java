/*
 * Tracks, for each slot id taken from request.source.adId, which views registered which requests
 * and at what bid, holding requests and views through weak references. The outer lock guards the
 * slot map, and each EntryBucket's lock guards that bucket's map from view identity string to
 * entries. Bucket locks are taken only while the outer lock is held, so the two locks are always
 * acquired in the same order. register and unregister keep both levels in step, creating and
 * pruning buckets and lists, while getBids, getAds and getViews build fresh collections under the
 * same locks.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

final class LoadRegistry {
    /**
     * Guards entries; every bucket change also happens while this lock is held.
     */
    final Object lock = new Object();
    // Buckets keyed by slot id.
    final Map<String, EntryBucket> entries = new HashMap<>();

    /**
     * Adds or updates the entry for this request and view under the request's slot. An entry that
     * matches the request by equals and the view by identity has its bid replaced, so
     * re-registering the same pair never adds a duplicate. Otherwise a new weak entry is appended,
     * with the bucket and per-view list created on first use.
     */
    final void register(final @NonNull ResourceSession request, final @NonNull AdComponent view, final PlayerState bid) {
        String slotId = request.source.adId;
        Integer.toString(System.identityHashCode(view));
        synchronized (lock) {
            EntryBucket bucket = entries.get(slotId);
            if (bucket == null) {
                final EntryBucket _bucket = new EntryBucket();
                entries.put(slotId, _bucket);
                bucket = _bucket;
            }

            EntryBucket bucket1 = bucket;
            {

                final AdComponent view1 = view;
                final ResourceSession request1 = request;
                final PlayerState bid1 = bid;
                {
                    // Entries inside a bucket are keyed by the identity of the view.
                    String viewId = Integer.toString(System.identityHashCode(view1));
                    // Nested inside the outer lock, matching the order used everywhere else in
                    // this class.
                    synchronized (bucket1.lock) {
                        List<WeakEntry> list = bucket1.entries.get(viewId);
                        if (list == null) {
                            list = new ArrayList<>();
                            bucket1.entries.put(viewId, list);
                        }
                        boolean found = false;
                        int i = 0;
                        while (true) {
                            if (i >= list.size()) {
                                break;
                            }
                            WeakEntry entry = list.get(i);
                            // request1 is the receiver, so a reference cleared to null is passed
                            // as the argument rather than dereferenced.
                            if (request1.equals(entry.requestRef.get()) && view1 == entry.viewRef.get()) {
                                entry.bid = bid1;
                                found = true;
                                break;
                            } else {
                                i++;
                            }
                        }
                        if (!found) {
                            list.add(new WeakEntry(request1, view1, bid1));
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the first entry that matches the request by equals and the view by identity. It then
     * prunes the view list if that left it empty, and drops the slot if its bucket has no views
     * left. Unknown slots or pairs are ignored.
     */
    final void unregister(final @NonNull ResourceSession request, final @NonNull AdComponent view) {
        String slotId = request.source.adId;
        Integer.toString(System.identityHashCode(view));
        synchronized (lock) {
            final EntryBucket bucket = entries.get(slotId);
            if (bucket == null) {
                return;
            }

            {

                final AdComponent view1 = view;
                final ResourceSession request1 = request;
                String viewIdStr = Integer.toString(System.identityHashCode(view1));
                synchronized (bucket.lock) {
                    List<WeakEntry> list = bucket.entries.get(viewIdStr);
                    if (list != null) {
                        int i = 0;
                        while (i < list.size()) {
                            WeakEntry entry = list.get(i);
                            if (!request1.equals(entry.requestRef.get()) || view1 != entry.viewRef.get()) {
                                i++;
                                continue;
                            }

                            list.remove(i);
                            break;
                        }

                        // Pruning emptied lists keeps isEmpty accurate, and both the slot removal
                        // below and getAds rely on it.
                        if (list.size() == 0) {
                            bucket.entries.remove(viewIdStr);
                        }
                    }
                }

                if (bucket.isEmpty()) {
                    entries.remove(slotId);
                }
            }
        }
    }

    /**
     * Returns a new map from each slot id to the highest-code bid in that slot. Slots where no
     * bid's code exceeds ZERO's are left out. Example: bids with codes 2 and 5 in one slot map
     * that slot to the code-5 bid.
     */
    final Map<String, PlayerState> getBids() {
        final Map<String, PlayerState> map = new HashMap<>();
        synchronized (lock) {
            for (final Entry<String, EntryBucket> entry : this.entries.entrySet()) {
                final PlayerState maxBid = entry.getValue().getMaxBid();
                // An identity check suffices, because getMaxBid returns the ZERO instance itself
                // when no bid beats it.
                if (maxBid == PlayerState.ZERO) {
                    continue;
                }
                map.put(entry.getKey(), maxBid);
            }
        }
        return map;
    }

    // Maps each non-empty slot to the request of its first still-reachable entry.
    final Map<String, ResourceSession> getAds() {
        final Map<String, ResourceSession> map = new HashMap<>();
        synchronized (lock) {
            for (final Entry<String, EntryBucket> entry : entries.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    continue;
                }
                // The first entry follows HashMap iteration order, so which view's entry is chosen
                // is unspecified.
                final WeakEntry first_ad = entry.getValue().getFirstAd();
                if (first_ad == null) {
                    continue;
                }
                ResourceSession request = first_ad.requestRef.get();
                // The entry stays listed after its request is collected, so a null reference only
                // skips this slot.
                if (request == null) {
                    continue;
                }
                map.put(entry.getKey(), request);
            }
        }
        return map;
    }

    /**
     * Returns every still-reachable view under the request's slot, including views registered for
     * other requests in that slot. An unknown slot yields a new empty list.
     */
    final List<AdComponent> getViews(final ResourceSession request) {
        String slotId = request.source.adId;
        synchronized (lock) {
            final EntryBucket bucket = entries.get(slotId);
            if (bucket == null) {
                List<AdComponent> list = new ArrayList<>();
                return list;
            }
            return bucket.getViews();
        }
    }

    /**
     * Per-slot store of weak entries grouped by view identity string; its own lock guards the
     * inner map.
     */
    static final class EntryBucket {
        final Object lock = new Object();
        final Map<String, List<WeakEntry>> entries = new HashMap<>();

        private EntryBucket() {}

        /**
         * Reads without the bucket lock, relying on callers here holding the registry lock, under
         * which all bucket changes are made.
         */
        final boolean isEmpty() {
            return entries.isEmpty();
        }

        /**
         * Scans every entry and keeps a bid only when its code is strictly greater than the
         * current one, so on ties the first bid in iteration order wins.
         */
        final PlayerState getMaxBid() {
            PlayerState bid1;
            synchronized (lock) {
                PlayerState current = PlayerState.ZERO;
                for (final Entry<String, List<WeakEntry>> entry : entries.entrySet()) {
                    for (final WeakEntry element : entry.getValue()) {
                        if (current.code < element.bid.code) {
                            current = element.bid;
                        }
                    }
                }
                bid1 = current;
            }
            return bid1;
        }

        /**
         * Returns the first entry of the first list in HashMap order, or null when there are none.
         * The entry is returned even if its references have been cleared.
         */
        final WeakEntry getFirstAd() {
            synchronized (lock) {
                for (final List<WeakEntry> list : entries.values()) {
                    for (final WeakEntry entry : list) {
                        return entry;
                    }
                }
            }
            return null;
        }

        /**
         * Builds a new list and skips entries whose view has been collected. A view registered for
         * several requests appears once per entry.
         */
        final List<AdComponent> getViews() {
            final List<AdComponent> list = new ArrayList<>();
            synchronized (lock) {
                for (final Entry<String, List<WeakEntry>> entry : entries.entrySet()) {
                    for (final WeakEntry weakEntry : entry.getValue()) {
                        final AdComponent view = weakEntry.viewRef.get();
                        if (view == null) {
                            continue;
                        }
                        list.add(view);
                    }
                }
                return list;
            }
        }
    }

    static final class IdWrapper {
        final int id;

        IdWrapper(final int id) {
            this.id = id;
        }
    }

    /**
     * Weakly references the request and view so that this registry alone does not keep them
     * reachable; register rewrites bid in place.
     */
    static final class WeakEntry {
        final WeakReference<ResourceSession> requestRef;
        final WeakReference<AdComponent> viewRef;
        PlayerState bid;

        WeakEntry(final ResourceSession request, final AdComponent view, final PlayerState bid) {
            requestRef = new WeakReference<ResourceSession>(request);
            viewRef = new WeakReference<AdComponent>(view);
            this.bid = bid;
        }
    }
}
