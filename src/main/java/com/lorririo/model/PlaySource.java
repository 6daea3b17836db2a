/*
 * Wraps one list of segments, created with the object and never replaced, so callers add segments
 * to getItems() in place.
 */
package com.lorririo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The ordered segments of one video stream. The order ties each item to its part file.
 */
public class PlaySource implements Serializable {

    private List<PlayItemInfo> items = new ArrayList<PlayItemInfo>();

    public List<PlayItemInfo> getItems() {
        return items;
    }
}
