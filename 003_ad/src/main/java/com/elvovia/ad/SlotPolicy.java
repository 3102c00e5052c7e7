package com.elvovia.ad;

import java.util.List;

/**
 * Decides, from the states of the ads' players, which pending fetchers run now.
 */
interface SlotPolicy {
    ResourceLists distribute(LoadRegistry registry, List<PageFetcher> incoming);
}
