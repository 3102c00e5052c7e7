/*
 * Keeps two HashMaps behind the instance lock: a time in ms for each CcId, and for each string key
 * a map from CcId to score. toString writes both as comma-separated lines, times first, then a
 * blank line, then scores, and load clears everything and parses that text back, so the two must
 * keep the same field order. removeUnused prunes both maps to a given set of CcIds.
 */
package com.elvovia.ad;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class InMemoryScoreStore implements ScoreStore {
    private static final String TAG = InMemoryScoreStore.class.getName();
    /**
     * Time in ms per CcId, as given to setTime.
     */
    private final Map<CcId, Long> times = new HashMap<>();
    /**
     * Score key to its CcId-to-score map; getScores returns the stored inner map itself.
     */
    private final Map<String, Map<CcId, Integer>> scores = new HashMap<>();

    public InMemoryScoreStore() {
    }


    @Override
    public synchronized Long getTime(CcId ccId) {
        return times.get(ccId);
    }

    @Override
    public synchronized void setTime(CcId ccId, Long timeMs) {
        times.put(ccId, timeMs);
    }

    @Override
    public synchronized Map<CcId, Integer> getScores(String key) {
        return scores.get(key);
    }

    @Override
    public synchronized void putScores(String key, List<AdScore> adScores) {
        // Builds a new map, so putScores replaces the whole entry for the key; if two AdScores
        // share a CcId, the later score is kept.
        Map<CcId, Integer> values = new HashMap<>();
        for (AdScore adScore : adScores) {
            values.put(adScore.ccId, adScore.score);
        }
        scores.put(key, values);
    }


    // drops every entry whose CcId is not in toRetain, and score keys left empty
    @Override
    public synchronized void removeUnused(Collection<CcId> toRetain) {
        removeMissing(toRetain, times);
        Collection<Map.Entry<String, Map<CcId, Integer>>> all = scores.entrySet();
        Collection<String> emptyKeys = new HashSet<>();
        // Empty keys are collected and removed after the loop, because removing from scores while
        // iterating its entry set would throw ConcurrentModificationException.
        for (Map.Entry<String, Map<CcId, Integer>> inner : all) {
            removeMissing(toRetain, inner.getValue());
            if (inner.getValue().isEmpty()) {
                emptyKeys.add(inner.getKey());
            }
        }
        scores.keySet().removeAll(emptyKeys);
    }

    /**
     * Works on any CcId-keyed map despite the parameter name; used for both times and each inner
     * score map.
     */
    private static void removeMissing(Collection<CcId> toRetain, Map<CcId, ?> times) {
        Collection<CcId> allKeys = times.keySet();
        Collection<CcId> toRemove = new HashSet<>();
        for (CcId key : allKeys) {
            if (!toRetain.contains(key)) {
                toRemove.add(key);
            }
        }
        // Removing from the key set view deletes the matching entries from the map itself.
        allKeys.removeAll(toRemove);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        // Each time line is campaignId,campaignVersion,creativeId,timeMs, for example 3,1,7,1500.
        for (Map.Entry<CcId, Long> entry : times.entrySet()) {
            CcId key = entry.getKey();
            sb.append(key.campaignId).append(',')
                    .append(key.campaignVersion).append(',')
                    .append(key.creativeId).append(',')
                    .append(entry.getValue().toString())
                    .append('\n');
        }
        // This blank line is what load reads as the switch from time lines to score lines; with no
        // times, the text starts with it.
        sb.append("\n");
        for (Map.Entry<String, Map<CcId, Integer>> outerEntry : scores.entrySet()) {
            String outerKey = outerEntry.getKey();
            Map<CcId, Integer> innerMap = outerEntry.getValue();
            for (Map.Entry<CcId, Integer> innerEntry : innerMap.entrySet()) {
                CcId key = innerEntry.getKey();
                // Each score line is key,campaignId,campaignVersion,creativeId,score, for example
                // home,3,1,7,42.
                sb.append(outerKey).append(',')
                        .append(key.campaignId).append(',')
                        .append(key.campaignVersion).append(',')
                        .append(key.creativeId).append(',')
                        .append(innerEntry.getValue().toString())
                        .append('\n');
            }
        }
        return sb.toString();
    }

    @Override
    public synchronized void load(String serialized) {
        times.clear();
        scores.clear();
        // Both maps were cleared first, so null or empty input leaves the store empty.
        if (serialized == null || serialized.equals("")) {
            return;
        }
        String[] lines = serialized.split("\n");
        // Counts blank lines: 0 reads time lines, 1 reads score lines, and from 2 on lines are
        // ignored. String.split drops trailing empty strings, so a trailing newline does not
        // advance it.
        int state = 0;
        for (String line : lines) {
            if (line.equals("")) {
                state++;
                continue;
            }
            switch (state) {
                case 0:
                    String[] entries = line.split(",");
                    // Lines with the wrong field count are skipped silently.
                    if (entries.length != 4) {
                        break;
                    }
                    // Fields are trimmed; a line with a non-numeric or out-of-range number is
                    // dropped without affecting the others.
                    try {
                        int campaignId = Integer.parseInt(entries[0].trim());
                        int version = Integer.parseInt(entries[1].trim());
                        int creativeId = Integer.parseInt(entries[2].trim());
                        long timeMs = Long.parseLong(entries[3].trim());
                        times.put(new CcId(campaignId, version, creativeId), timeMs);
                    } catch (NumberFormatException e) {
                    }
                    break;
                case 1:
                    String[] entries2 = line.split(",");
                    if (entries2.length != 5) {
                        break;
                    }
                    try {
                        String key = entries2[0].trim();
                        int campaignId = Integer.parseInt(entries2[1].trim());
                        int version = Integer.parseInt(entries2[2].trim());
                        int creativeId = Integer.parseInt(entries2[3].trim());
                        int score = Integer.parseInt(entries2[4].trim());
                        // Creates the inner map on the key's first line; later lines for the same
                        // key add to it.
                        if (!scores.containsKey(key)) {
                            scores.put(key, new HashMap<CcId, Integer>());
                        }
                        scores.get(key).put(new CcId(campaignId, version, creativeId), score);
                    } catch (NumberFormatException e) {
                    }
                    break;
            }
        }
    }
}
