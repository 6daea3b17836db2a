/*
 * Carries a playable video across screens as a Serializable intent extra and converts between a
 * position on the whole multi-part timeline and a part plus an offset inside it.
 * getPlayStartMillis and calPlayIndex both sum part lengths from PlayItem.seconds, so their
 * results agree only while every part's length is set. playIndex changes only through setPlayIndex
 * and getNextPlayItem.
 */
package com.lorririo.videostationlib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the player plays: a title, an ordered list of parts and the index of the part now
 * playing. vid is null for a live room; scHost/scPort are a live room's chat socket. Times are in
 * milliseconds, except PlayItem.seconds.
 */
public class PlayerInfo implements Serializable {

    /**
     * Serializable, so the whole PlayerInfo, its list included, can travel in an intent extra.
     */
    public static class PlayItem implements Serializable {
        public String url;
        public int seconds;

        public PlayItem() {
        }

        public PlayItem(String url, int seconds) {
            this.url = url;
            this.seconds = seconds;
        }
    }

    /**
     * A place in the whole list: the part index and the position inside that part, in ms.
     */
    public static class PlayIndex {
        public int index;
        public long pos;
    }

    public String scHost;
    public int scPort;

    private String vid;
    private String title;
    private int definition;
    private int playIndex;
    /**
     * The getter hands out this list itself, so callers fill the playlist by adding to it; it is
     * never null.
     */
    private List<PlayItem> playList = new ArrayList<PlayItem>();

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDefinition() {
        return definition;
    }

    public void setDefinition(int definition) {
        this.definition = definition;
    }

    public List<PlayItem> getPlayList() {
        return playList;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    public PlayItem getCurPlayItem() {
        // An out-of-range index, including any index on an empty list, yields null rather than an
        // exception.
        if (playIndex < 0 || playIndex >= playList.size()) {
            return null;
        }
        return playList.get(playIndex);
    }

    /**
     * Moves on to the next part and returns it; after the last part it returns null and stays.
     */
    public PlayItem getNextPlayItem() {
        // With 3 parts and playIndex 2, 3 >= 3 returns null and playIndex stays 2.
        if (playIndex + 1 >= playList.size()) {
            return null;
        }
        playIndex++;
        return playList.get(playIndex);
    }

    /**
     * Length of the whole list in ms, or 0 when a part's length is unknown (seconds 0).
     */
    public long getTotalMillis() {
        long total = 0;
        for (PlayItem item : playList) {
            // One unknown length makes the total 0 rather than a partial sum: parts of 60 s and 0
            // s give 0, not 60000.
            if (item.seconds <= 0) {
                return 0;
            }
            // The 1000L keeps the product in long arithmetic, so it cannot overflow int.
            total += item.seconds * 1000L;
        }
        return total;
    }

    /**
     * Where the current part starts in the whole list, in ms.
     */
    public long getPlayStartMillis() {
        long start = 0;
        // The size check keeps an out-of-range playIndex from throwing. Parts of 60 s and 90 s
        // with playIndex 1 give 60000; unlike getTotalMillis, an unknown length simply adds 0
        // here.
        for (int i = 0; i < playIndex && i < playList.size(); i++) {
            start += playList.get(i).seconds * 1000L;
        }
        return start;
    }

    /**
     * The part and the position inside it for a position in the whole list, in ms. A position
     * past the end falls in the last part.
     */
    public PlayIndex calPlayIndex(long position) {
        PlayIndex playIndex = new PlayIndex();
        long pos = position < 0 ? 0 : position;
        for (int i = 0; i < playList.size(); i++) {
            long length = playList.get(i).seconds * 1000L;
            playIndex.index = i;
            // Parts of 60 s and 90 s, position 100000: at i=0, 100000 >= 60000, so pos becomes
            // 40000; at i=1 the loop breaks with index 1, pos 40000. Position 200000 also stops at
            // index 1, with pos 140000, beyond that part's length.
            if (pos < length || i == playList.size() - 1) {
                break;
            }
            pos -= length;
        }
        // On an empty list the loop never runs, so index stays 0 and pos is the clamped position.
        playIndex.pos = pos;
        return playIndex;
    }
}
