package com.lorririo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * page, count and userId are only set here; this class never reads them.
 */
public class Section {


    private List<Channel> comments;
    private String total;

    private int page;
    private int count;
    private int userId;

    public List<Channel> getComments() {
        // Created lazily, so callers can add comments without a null check.
        if (comments == null) {
            comments = new ArrayList<Channel>();
        }
        return comments;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
