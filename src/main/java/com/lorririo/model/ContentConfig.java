/*
 * Holds commentator names and ids as five pairs of parallel lists, one pair per game group, each
 * list behind its own getter.
 */
package com.lorririo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Commentator names and ids per game; names and ids with the same index belong together.
 * <p>
 * The text comes only from the encrypted asset extContentFile and its format is unknown, so
 * nothing is read from it here and every list stays empty.
 */
public class ContentConfig {

    /**
     * Every list is created with the object and never reassigned, so a getter always returns the
     * same live list and callers fill or read it in place.
     */
    private List<String> lolNames = new ArrayList<String>();
    private List<String> lolIds = new ArrayList<String>();
    private List<String> dotaNames = new ArrayList<String>();
    private List<String> dotaIds = new ArrayList<String>();
    private List<String> daotaNames = new ArrayList<String>();
    private List<String> daotaIds = new ArrayList<String>();
    private List<String> warNames = new ArrayList<String>();
    private List<String> warIds = new ArrayList<String>();
    private List<String> lscsNames = new ArrayList<String>();
    private List<String> lscsIds = new ArrayList<String>();

    public ContentConfig(String text) {
    }

    /**
     * lolNames.get(i) pairs with lolIds.get(i), and likewise for the other pairs, so anyone adding
     * entries must add to both lists of a pair together to keep the indexes aligned.
     */
    public List<String> getLolNames() {
        return lolNames;
    }

    public List<String> getLolIds() {
        return lolIds;
    }

    public List<String> getDotaNames() {
        return dotaNames;
    }

    public List<String> getDotaIds() {
        return dotaIds;
    }

    public List<String> getDaotaNames() {
        return daotaNames;
    }

    public List<String> getDaotaIds() {
        return daotaIds;
    }

    public List<String> getWarNames() {
        return warNames;
    }

    public List<String> getWarIds() {
        return warIds;
    }

    public List<String> getLscsNames() {
        return lscsNames;
    }

    public List<String> getLscsIds() {
        return lscsIds;
    }

}
