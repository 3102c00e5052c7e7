/*
 * Sorts a batch of incoming page fetchers into those passed on in the result's resources and ad
 * ids listed in its names, counting toward five PLAYING ads plus a buffer of at most one ready
 * (LOADED or WARMING_UP) ad. distribute reads each ad's state from the registry's bid map keyed by
 * ad id, and fetchers with no state or ZERO go straight to resources. Four collectors then pick
 * surplus incoming fetchers, which move to resources, or ad ids not in the batch, which go to
 * names. Each collector stops once it reaches the requested count.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class DefaultAdDistributor implements SlotPolicy {

    /**
     * Returns up to count remaining fetchers whose ad is PLAYING, in list order.
     */
    private static Collection<PageFetcher> collectPlaying(final List<PageFetcher> rest, final Map<String, PlayerState> bids, final int count) {
        final List<PageFetcher> playing = new ArrayList<>();
        for (final PageFetcher session : rest) {
            final PlayerState pstate = bids.get(session.session.source.adId);
            if (pstate != null &
                    pstate == PlayerState.PLAYING) {
                playing.add(session);
                if (playing.size() >= count) {
                    return playing;
                }
            }
        }
        return playing;
    }

    /**
     * Returns up to count remaining fetchers with a known, non-PLAYING state; ZERO fetchers were
     * already removed from rest.
     */
    private static Collection<PageFetcher> collectNotPlaying(final List<PageFetcher> rest, final Map<String, PlayerState> bids, final int count) {
        final List<PageFetcher> ready = new ArrayList<>();
        for (final PageFetcher session : rest) {
            final PlayerState state = bids.get(session.session.source.adId);
            if (state != null &
                    state != PlayerState.PLAYING) {
                ready.add(session);
                if (ready.size() >= count) {
                    return ready;
                }
            }
        }
        return ready;
    }

    /**
     * Returns up to count PLAYING ad ids that no remaining fetcher references, in the map's
     * iteration order.
     */
    private static Collection<String> collectUnusedPlaying(final List<PageFetcher> rest, final Map<String, PlayerState> bids, final int count) {
        final List<String> allKills = new ArrayList<>();
        for (final PageFetcher job : rest) {
            allKills.add(job.session.source.adId);
        }

        final List<String> playing = new ArrayList<>();
        for (final Map.Entry<String, PlayerState> entry: bids.entrySet()) {
            if (allKills.contains(entry.getKey())) {
                continue;
            }
            if (entry.getValue() == PlayerState.PLAYING) {
                playing.add(entry.getKey());
                if (playing.size() >= count) {
                    return playing;
                }
            }
        }
        return playing;
    }

    /**
     * Like collectUnusedPlaying, but selects LOADED or WARMING_UP ad ids.
     */
    private static Collection<String> collectUnusedLoaded(final List<PageFetcher> rest, final Map<String, PlayerState> bids, final int count) {
        final List<String> allKills = new ArrayList<>();
        for (final PageFetcher job : rest) {
            allKills.add(job.session.source.adId);
        }

        final List<String> ready = new ArrayList<>();
        for (final Map.Entry<String, PlayerState> entry: bids.entrySet()) {
            if (allKills.contains(entry.getKey())) {
                continue;
            }
            if (entry.getValue() == PlayerState.LOADED ||
                    entry.getValue() == PlayerState.WARMING_UP) {
                ready.add(entry.getKey());
                if (ready.size() >= count) {
                    return ready;
                }
            }
        }
        return ready;
    }

    @Override
    public final ResourceLists distribute(
            final LoadRegistry registry,
            final List<PageFetcher> incoming) {

        registry.getAds();
        final Map<String, PlayerState> bids = registry.getBids();

        final ResourceLists lpr = new ResourceLists();
        int playingCount = 0;
        int readyCount = 0;

        final List<PageFetcher> rest = new ArrayList<>(incoming);

        for (final PageFetcher session : incoming) {
            final PlayerState actualState = bids.get(session.session.source.adId);
            // Unknown or ZERO ads are passed on directly and excluded from all counts.
            if (actualState == null || actualState == PlayerState.ZERO) {
                lpr.resources.add(session);
                rest.remove(session);
                continue;
            }
            switch (actualState) {
                case PLAYING:
                    playingCount++;
                    break;
                case WARMING_UP:
                    readyCount++;
                    break;
                case LOADED:
                    readyCount++;
                    break;
                default:
                    break;
            }
        }

        // we have too many playings
        if (playingCount > 5) {
            final Collection<PageFetcher> discardables = collectPlaying(rest, bids, playingCount - 5);
            rest.removeAll(discardables);
            lpr.resources.addAll(discardables);
            playingCount -= discardables.size();
        }
        // not enough playing
        if (playingCount < 5) {
            final Collection<String> killable = collectUnusedPlaying(rest, bids, 5 - playingCount);
            lpr.names.addAll(killable);
            playingCount += killable.size();
        }

        // The buffer is 1 while fewer than five are playing and drops to 0 or below otherwise. For
        // example, seven PLAYING fetchers leave two moved to resources, playingCount becomes 5 and
        // bufferSize is min(0, 1)=0, so every ready fetcher is moved too. With three playing and
        // no outside PLAYING ids, bufferSize is min(2, 1)=1.
        final int bufferSize = Math.min(5 - playingCount, 1);

        // we have too many readys
        if (readyCount > bufferSize) {
            final Collection<PageFetcher> discardables = collectNotPlaying(rest, bids, readyCount - bufferSize);
            rest.removeAll(discardables);
            lpr.resources.addAll(discardables);
            readyCount -= discardables.size();
        }

        // not enough readys
        if (readyCount < bufferSize) {
            final Collection<String> killable = collectUnusedLoaded(rest, bids, bufferSize - readyCount);
            lpr.names.addAll(killable);
            readyCount += killable.size();
        }
        return lpr;
    }
}
