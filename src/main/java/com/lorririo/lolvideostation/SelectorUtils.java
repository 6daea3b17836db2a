/*
 * Refills a list in place by clearing it and copying every entry of another, so whoever holds the
 * target list keeps the same object and sees the new entries.
 */
package com.lorririo.lolvideostation;

import com.lorririo.model.NamedItem;

import java.util.List;

/**
 * Keeps the shown items of a selector list in step with its configured list.
 */
public class SelectorUtils {

    /**
     * Refills items, the list the adapter shows, from list, the configured entries of selector.
     */
    public static void updateItems(String selector, List<NamedItem> list, List<NamedItem> items) {
        items.clear();
        items.addAll(list);
    }
}
