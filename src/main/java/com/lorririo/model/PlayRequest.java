/*
 * Plain data holder with public fields and no logic; online is a long, isLive a flag and the rest
 * strings.
 */
package com.lorririo.model;

/**
 * One live room as read from the room list, and the input of PlayUrlLoader: pageUrl is the room's
 * page and script the JavaScript expression that gives its stream URL there.
 */
public class PlayRequest {

    public String id;
    public String name;
    public String title;
    public String coverUrl;
    public long online;
    public String time;
    public String pageUrl;
    public String script;
    public String playUrl;
    public boolean isLive;

}
