package com.lorririo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * total is kept as the string received. videos may be replaced directly, since the field is
 * public.
 */
public class VideoResult 
{

    public List<VideoItem> videos;
    public String total;
    
    /**
     * Never returns null; creates the list on first access.
     */
    public List<VideoItem> getVideos() {
        if (videos == null) {
            videos = new ArrayList<VideoItem>();
        }
        return videos;
    }
    
    public void setTotal(String total) {
        this.total = total;
    }

}
