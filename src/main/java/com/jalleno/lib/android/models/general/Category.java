/*
 * Mutable, Serializable model extending CheckableItem that holds a name, a letter, a keyword and
 * two values whose types are nested in SelectConditionLeaflet. Every field has a plain getter and
 * setter with no validation, so any field may be null when read.
 */
package com.jalleno.lib.android.models.general;

import com.jalleno.lib.android.activities.SelectConditionLeaflet;

import java.io.Serializable;

/**
 *
 * Category holder.
 */
public class Category extends CheckableItem implements Serializable {

    private static final long   serialVersionUID = 1L;

    private String name;
    private String letter;
    private SelectConditionLeaflet.LeafletCategory leafletCategory;
    private String keyword;
    private SelectConditionLeaflet.LeafletSearchType leafletSearchType;

    /**
     * No-argument constructor that leaves every field null, so callers must fill the object
     * through the setters before reading it.
     */
    public Category() {
    }

    /**
     * Sets only name, letter and leafletCategory. Keyword and leafletSearchType stay null until
     * their setters are called.
     */
    public Category(String name, String letter, SelectConditionLeaflet.LeafletCategory leafletCategory) {
        this.name = name;
        this.letter = letter;
        this.leafletCategory = leafletCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public SelectConditionLeaflet.LeafletCategory getLeafletCategory() {
        return leafletCategory;
    }

    public void setLeafletCategory(SelectConditionLeaflet.LeafletCategory leafletCategory) {
        this.leafletCategory = leafletCategory;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public SelectConditionLeaflet.LeafletSearchType getLeafletSearchType() {
        return leafletSearchType;
    }

    public void setLeafletSearchType(SelectConditionLeaflet.LeafletSearchType leafletSearchType) {
        this.leafletSearchType = leafletSearchType;
    }
}
