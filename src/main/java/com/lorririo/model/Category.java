/*
 * Plain data holder: three public strings and no behaviour.
 */
package com.lorririo.model;

/**
 * One champion of the champion list: its English key, Chinese name and title.
 */
public class Category {

    public String enName;
    public String cnName;
    public String title;

}
