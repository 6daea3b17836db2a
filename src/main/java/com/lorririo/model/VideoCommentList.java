/*
 * Holds one page of a video's comments with the paging data that came with it; apart from the
 * comment list, the fields are only written here.
 */
package com.lorririo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a video's comments. total is kept as the string received.
 */
public class VideoCommentList {

    private List<Comment> comments;
    private String total;
    /**
     * page and count are ints while total stays a string, so no arithmetic is done with total
     * here.
     */
    private int page;
    private int count;
    private String videoId;

    /**
     * Never returns null; creates the list on first access.
     */
    public List<Comment> getComments() {
        if (comments == null) {
            comments = new ArrayList<Comment>();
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

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
