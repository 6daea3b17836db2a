/*
 * Serializable playlist record whose public fields JsonUtils fills from, and writes to, matching
 * JSON keys.
 */
package com.lorririo.model;

import java.io.Serializable;

public class Playlist implements Serializable {
    public String thumbnail;
    public String name;

    public int duration;
    public int id;
    public int videoCount;
    public int viewCount;
    public String published;
}
