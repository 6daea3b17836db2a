package com.lorririo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * page, pageSize and total are only set here; this class never reads them.
 */
public class Section {


    private List<Channel> channels;
    private String title;

    private int page;
    private int pageSize;
    private int total;

    public List<Channel> getChannels() {
        // Created lazily, so callers can add channels without a null check.
        if (channels == null) {
            channels = new ArrayList<Channel>();
        }
        return channels;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
