/*
 * Plain data holder; NewsAdapter reads its title, summary, date and image fields when binding a
 * row.
 */
package com.lorririo.model;

/**
 * One news entry. date is the publication date, url the article address and image the small
 * picture.
 */
public class News {
    public String id;
    public String title;
    public String summary;
    public String intent;
    public String date;
    public String url;
    public String image;
}
