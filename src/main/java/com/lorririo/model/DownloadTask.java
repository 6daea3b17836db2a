package com.lorririo.model;

import java.io.Serializable;

/**
 * Java serialization of a task also serializes its items, so PlaySource must be serializable as
 * well.
 */
public class DownloadTask implements Serializable {


    /**
     * Segments to download. This is null until setItems is called.
     */
    private PlaySource items;

    private String id;
    private String title;
    private String description;
    private int duration;

    private String url;
    private String thumbnail;

    private int priority;
    private int state;
    private int progress;

    private int errorCode;
    private int retryCount;

    private int speed;
    private int downloadedSize;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }


    public void setItems(PlaySource items) {
        this.items = items;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    /**
     * Adds without any bound or overflow check.
     */
    public void addProgress(int delta) {
        this.progress += delta;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDuration() {
        return duration;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getPriority() {
        return priority;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSpeed() {
        return this.speed;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getId() {
        return id;
    }

    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Adds without a bound check. The total is an int, so sizes past Integer.MAX_VALUE wrap.
     */
    public void addDownloadedSize(int size) {
        this.downloadedSize += size;
    }


    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public PlaySource getItems() {
        return items;
    }


}
