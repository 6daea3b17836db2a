/*
 * Wraps a lazily created album list, so callers can add to getAlbums() at once without a null
 * check.
 */
package com.lorririo.model;

import java.util.ArrayList;
import java.util.List;

public class AlbumList {

    private List<Album> albums;

    /**
     * Never returns null; creates the list on first access.
     */
    public List<Album> getAlbums() {
        if (albums == null) {
            albums = new ArrayList<Album>();
        }
        return albums;
    }
}
