package com.lorririo.model;

/**
 * Five public text slots with no behaviour; any of them may be null.
 */
public class TextBundle {

    public String primary;
    public String secondary;
    public String tertiary;
    public String quaternary;
    public String quinary;

}
