/*
 * Five public text fields with no accessors, checks or behavior.
 */
package com.lorririo.model;

public class TextBundle {

    public String id;
    public String name;
    public String thumbnail;
    public String description;
    public String published;

}
