/*
 * Holds four pairs of parallel lists, each pair joining display names to Youku names by index.
 * Every list is created with the object and never reassigned, so each getter returns the same live
 * list and callers fill it in place.
 */
package com.lorririo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaker (commentator) names and their Youku names, as parallel lists in four groups.
 */
public class SpeakerConfig {
    /**
     * firstNames.get(i) belongs with firstYoukuNames.get(i), and likewise for the second, third
     * and other pairs; entries must be added to both lists of a pair together.
     */
    private List<String> firstNames = new ArrayList<String>();
    private List<String> firstYoukuNames = new ArrayList<String>();
    private List<String> secondNames = new ArrayList<String>();
    private List<String> secondYoukuNames = new ArrayList<String>();
    private List<String> thirdNames = new ArrayList<String>();
    private List<String> thirdYoukuNames = new ArrayList<String>();
    private List<String> otherNames = new ArrayList<String>();
    private List<String> otherYoukuNames = new ArrayList<String>();

    public List<String> getFirstNames() {
        return firstNames;
    }

    public List<String> getFirstYoukuNames() {
        return firstYoukuNames;
    }

    public List<String> getSecondNames() {
        return secondNames;
    }

    public List<String> getSecondYoukuNames() {
        return secondYoukuNames;
    }

    public List<String> getThirdNames() {
        return thirdNames;
    }

    public List<String> getThirdYoukuNames() {
        return thirdYoukuNames;
    }

    public List<String> getOtherNames() {
        return otherNames;
    }

    public List<String> getOtherYoukuNames() {
        return otherYoukuNames;
    }
}
