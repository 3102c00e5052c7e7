/*
 * Reports whether any item of an ad layout has HTML content; a layout with no items gives false.
 */
package com.elvovia.ad;

final class HtmlAdDetector {

    // html 広告が含まれているかを検出します。
    static boolean containsHtml(final Ad.AdContent.AdLayout layout) {
        for (Ad.AdContent.AdItem item: layout.items) {
            if (item.content.type == Ad.AdContent.ItemType.HTML)
                return true;
        }
        return false;
    }
}
