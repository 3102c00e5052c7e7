/*
 * Reports whether any object in a layout spec is an HTML element, returning at the first match and
 * false for an empty list.
 */
package com.elvovia.ad;

import com.elvovia.ad.AdData.AdContent;

/**
 * Helper for layout specs.
 */
final class AdLayoutUtils {
    static public boolean hasHtmlElement(AdContent.LayoutSpec layoutSpec) {
        for (AdContent.LayoutElement element : layoutSpec.objects) {
            if (element.object.objectType == AdContent.ElementType.HTML) {
                return true;
            }
        }
        return false;
    }
}
