package com.lorririo.model;

/**
 * id and sourceComment have setters but no getters here, so this class only writes them. The other
 * fields can be read back.
 */
public class Channel {

    private String id;
    private String content;
    private String published;
    private SourceComment sourceComment;

    private Commenter author;
    private Statistics video;

    public String getContent() {
        return content;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVideo(Statistics video) {
        this.video = video;
    }

    public void setSourceComment(SourceComment sourceComment) {
        this.sourceComment = sourceComment;
    }

    public void setAuthor(Commenter author) {
        this.author = author;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public Statistics getVideo() {
        return video;
    }

    public Commenter getAuthor() {
        return author;
    }

}
