/*
 * Holds one segment behind getters and setters with no logic; Serializable, so a PlaySource
 * holding it can be serialized.
 */
package com.lorririo.model;

import java.io.Serializable;

/**
 * One segment of a stream: downUrl is the remote address, url the local part file, seconds its
 * length and size its byte count.
 */
public class PlayItemInfo implements Serializable {

    private String url;
    private String downUrl;
    /**
     * Whole seconds only, as an int.
     */
    private int seconds;
    /**
     * An int, so a segment's byte count must stay at most 2147483647, just under 2 GiB.
     */
    private int size;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
