/*
 * Holds one comment behind getters and setters, with no logic of its own.
 */
package com.lorririo.model;

/**
 * One comment of a video, filled by ContentRepository.parseVideoComments.
 */
public class Comment {

    /**
     * All fields are null until their setters run.
     */
    private String id;
    private String content;
    private String published;
    private Commenter author;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Reads the field written by setPublished, despite the different method names.
     */
    public String getPublishedTime() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    /**
     * Returns the Commenter stored by setAuthor.
     */
    public Commenter getUser() {
        return author;
    }

    public void setAuthor(Commenter author) {
        this.author = author;
    }
}
