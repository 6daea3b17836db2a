/*
 * Serializable record of one download. It holds the id, display metadata, category, definition and
 * part layout, plus mutable progress counters. Apart from plain accessors, addProgress and
 * addDownloadedSize let a caller accumulate increments instead of reading a value and writing it
 * back.
 */
package com.lorririo.model;

import java.io.Serializable;

public class DownloadTask implements Serializable {


    /**
     * getItems returns this same reference, so changes made through it are seen by every holder of
     * the task.
     */
    private PlaySource items;

    private String id;
    private String title;
    private String thumbnail;
    private int category;

    private String duration;
    private String published;

    private int status;
    /**
     * currentPart and partCount are set independently; nothing here keeps currentPart below
     * partCount.
     */
    private int currentPart;
    private int progress;

    private int partCount;
    private int definition;

    private int totalSize;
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

    public int getCurrentPart() {
        return currentPart;
    }

    /**
     * Adds delta with no clamping, so progress can pass any maximum the caller assumes, and a
     * negative delta lowers it.
     */
    public void addProgress(int delta) {
        this.progress += delta;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPartCount() {
        return partCount;
    }

    public void setCurrentPart(int currentPart) {
        this.currentPart = currentPart;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getDefinition() {
        return definition;
    }

    public void setPartCount(int partCount) {
        this.partCount = partCount;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getCategory() {
        return category;
    }

    public void setDefinition(int definition) {
        this.definition = definition;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public int getStatus() {
        return status;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getTotalSize() {
        return this.totalSize;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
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
     * Only adds size to the running total; nothing compares downloadedSize with totalSize.
     * setDownloadedSize replaces the total outright.
     */
    public void addDownloadedSize(int size) {
        this.downloadedSize += size;
    }


    public String getThumbnail() {
        return thumbnail;
    }

    public String getDuration() {
        return duration;
    }

    public String getPublished() {
        return published;
    }

    public PlaySource getItems() {
        return items;
    }


}
