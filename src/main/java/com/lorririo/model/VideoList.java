/*
 * Adds page and count, public strings with setters, to what VideoResult holds; nothing here parses
 * them.
 */
package com.lorririo.model;

/**
 * A video result page that also keeps the page number and page size, as strings received.
 */
public class VideoList extends VideoResult {

    public String page;
    public String count;

    public void setPage(String page) {
        this.page = page;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
