/*
 * Holds a video's id, title and link; only id can be read back here, while title and link are only
 * set.
 */
package com.lorririo.model;

/**
 * The video a user comment belongs to.
 */
public class Statistics {

    private String id;
    private String title;
    private String link;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
