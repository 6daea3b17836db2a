/*
 * Plain data holder: every field is a public string set directly, with no parsing or checks here.
 */
package com.lorririo.model;

/**
 * One picture album. id is the gallery id; all fields are kept as strings.
 */
public class Album {
    public String id;
    public String title;
    public String coverUrl;
    public String coverWidth;
    public String coverHeight;
    public String created;
    public String picsum;
}
