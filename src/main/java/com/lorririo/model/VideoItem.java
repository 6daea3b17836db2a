/*
 * Holds one video and its uploader, and converts itself to and from a JSON object. toString writes
 * each field under a fixed key and nests the uploader as "user" only when set. The String
 * constructor reads the same keys back, so both must keep the same key names. A parse failure is
 * caught and printed rather than thrown.
 */
package com.lorririo.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One video of a list. Counts and duration are kept as the strings received. toString() writes
 * the item as JSON with the keys the list caches use, and VideoItem(String) reads it back.
 */
public class VideoItem implements Serializable {

    private String id;
    private String title;
    private String thumbnail;
    private String duration;
    // Counts start at "0": the watch history reads every count back, and the download manager
    // records its videos there without them.
    private String viewCount = "0";
    private String commentCount = "0";
    private String upCount = "0";
    private String downCount = "0";
    private String published;

    /**
     * Public and null unless set directly or read from a "user" object in the JSON.
     */
    public Uploader uploader;

    public VideoItem() {
    }

    public VideoItem(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // optString with a null fallback gives null for a missing key; a null field therefore
            // round-trips as null, since toString's put with a null value leaves its key out.
            id = object.optString("id", null);
            title = object.optString("title", null);
            thumbnail = object.optString("thumbnail", null);
            duration = object.optString("duration", null);
            viewCount = object.optString("view_count", null);
            commentCount = object.optString("comment_count", null);
            upCount = object.optString("up_count", null);
            downCount = object.optString("down_count", null);
            published = object.optString("published", null);
            // optJSONObject gives null when "user" is absent or not an object, and uploader then
            // stays null.
            JSONObject user = object.optJSONObject("user");
            if (user != null) {
                uploader = new Uploader();
                uploader.id = user.optString("id", null);
                uploader.name = user.optString("name", null);
                // Without a fallback, optString gives an empty string for a missing link, where
                // the other fields get null.
                uploader.link = user.optString("link");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("title", title);
            object.put("thumbnail", thumbnail);
            object.put("duration", duration);
            object.put("view_count", viewCount);
            object.put("comment_count", commentCount);
            object.put("up_count", upCount);
            object.put("down_count", downCount);
            object.put("published", published);
            // Written only when uploader is set, matching the constructor, which builds an
            // Uploader only when "user" is present.
            if (uploader != null) {
                JSONObject user = new JSONObject();
                user.put("id", uploader.id);
                user.put("name", uploader.name);
                user.put("link", uploader.link);
                object.put("user", user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example, a new VideoItem with only id "v1" set gives an object holding id "v1" and
        // the four counts "0", with no title, thumbnail, duration, published or user key.
        return object.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getUpCount() {
        return upCount;
    }

    public void setUpCount(String upCount) {
        this.upCount = upCount;
    }

    public String getDownCount() {
        return downCount;
    }

    public void setDownCount(String downCount) {
        this.downCount = downCount;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    /**
     * The uploader of a video; link is the uploader's home page.
     */
    public static class Uploader implements Serializable {
        /**
         * Serializable as well, because VideoItem is Serializable and holds one; a
         * non-serializable uploader would make serializing the item fail.
         */
        public String id;
        public String name;
        public String link;
    }
}
