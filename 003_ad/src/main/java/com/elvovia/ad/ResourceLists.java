/*
 * Mutable holder pairing a list of page fetchers with a list of names.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

final class ResourceLists {
    List<PageFetcher> resources = new ArrayList<>();
    List<String> names = new ArrayList<>();
}
