package com.lorririo.model;

/**
 * id and cover have setters but no getters here, so this class only writes them. The other fields
 * can be read back.
 */
public class Channel {

    private String id;
    private String name;
    private String summary;
    private SourceComment cover;

    private Commenter author;
    private Statistics stats;

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStats(Statistics stats) {
        this.stats = stats;
    }

    public void setCover(SourceComment cover) {
        this.cover = cover;
    }

    public void setAuthor(Commenter author) {
        this.author = author;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Statistics getStats() {
        return stats;
    }

    public Commenter getAuthor() {
        return author;
    }

}
