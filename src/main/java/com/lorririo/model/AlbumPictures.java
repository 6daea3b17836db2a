/*
 * Carries one album's picture URLs; count is a separate public field that nothing here keeps equal
 * to the list's size.
 */
package com.lorririo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture URLs of one album, passed to the album viewer as an intent extra.
 */
public class AlbumPictures implements Serializable {

    public int count;
    private List<String> pictures = new ArrayList<String>();

    public List<String> getPictures() {
        return pictures;
    }
}
