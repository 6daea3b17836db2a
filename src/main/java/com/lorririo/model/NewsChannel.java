/*
 * Holds a channel's id, name, previous and next values, with a news list created lazily so
 * getNewsList never returns null.
 */
package com.lorririo.model;

import java.util.ArrayList;
import java.util.List;

public class NewsChannel {
    public String id;
    public String name;
    public String previous;
    public String next;

    private List<News> newsList;

    public List<News> getNewsList() {
        if (newsList == null) {
            newsList = new ArrayList<News>();
        }
        return newsList;
    }
}
