/*
 * Tracks which cache entries belong to sessions that are still reachable, holding each session
 * only weakly so that garbage collection decides when it is gone. collectLiveEntries merges the
 * entries of sessions still alive. takeDeadEntries returns the entries of collected sessions and
 * deletes their records, so each dead record is reported once.
 */
package com.elvovia.ad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SessionRegistry {
    final AdAssets cache;
    final Object lock = new Object();
    final List<SessionRef> refs = new ArrayList<>();

    static final class SessionRef {
        WeakReference<ResourceSession> ref;
        List<CacheEntry> entries;
        SessionRef(WeakReference<ResourceSession> ref, List<CacheEntry> entries) {
            this.ref = ref;
            this.entries = entries;
        }
    }

    final Set<CacheEntry> collectLiveEntries() {
        Set<CacheEntry> entries = new HashSet<>();
        synchronized (lock) {
            for (SessionRef ref : refs) {
                if (ref.ref.get() != null) {
                    entries.addAll(ref.entries);
                }
            }
        }
        return entries;
    }

    final Collection<CacheEntry> takeDeadEntries() {
        Set<CacheEntry> ret = new HashSet<>();
        List<SessionRef> deadRefs = new ArrayList<>();
        synchronized (lock) {
            for (SessionRef r : refs) {
                if (r.ref.get() != null) {
                    continue;
                }
                // An entry shared with a live session is still returned here, since only this
                // record's liveness is checked.
                ret.addAll(r.entries);
                deadRefs.add(r);
            }
            // Removal happens after the loop so refs is not modified while being iterated.
            refs.removeAll(deadRefs);
        }
        return ret;
    }

    SessionRegistry(AdAssets cache) {
        this.cache = cache;
    }
}
