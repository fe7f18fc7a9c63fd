package com.jalleno.lib.android.models.general;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * model class representing services feed
 */
public class ServicesFeed implements Serializable {
    private static final long serialVersionUID = 1L;

    private ServicesLink alternativeLink;
    private String title;
    private String id;
    private String update;
    private String logo;
    private ServicesAuthor author;
    private ServicesLink link;
    /**
     * Starts non-empty-safe, but setEntries can replace it with null.
     */
    private ArrayList<ServicesEntry> entries = new ArrayList<>();
    // coordinates of the current services search
    private LatLng searchCoords;

    public ServicesLink getAlternativeLink() {
        return alternativeLink;
    }

    public void setAlternativeLink(ServicesLink alternativeLink) {
        this.alternativeLink = alternativeLink;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the update
     */
    public String getUpdate() {
        return update;
    }

    /**
     * @param update
     *            the update to set
     */
    public void setUpdate(String update) {
        this.update = update;
    }

    /**
     * @return the logo
     */
    public String getLogo() {
        return logo;
    }

    /**
     * @param logo
     *            the logo to set
     */
    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * @return the author
     */
    public ServicesAuthor getAuthor() {
        return author;
    }

    /**
     * @param author
     *            the author to set
     */
    public void setAuthor(ServicesAuthor author) {
        this.author = author;
    }

    /**
     * @return the link
     */
    public ServicesLink getLink() {
        return link;
    }

    /**
     * @param link
     *            the link to set
     */
    public void setLink(ServicesLink link) {
        this.link = link;
    }

    /**
     * @return the entries
     */
    public ArrayList<ServicesEntry> getEntries() {
        // Can return null after setEntries(null); add() restores a list, this getter does not.
        return entries;
    }

    /**
     * @param entries
     *            the entries to set
     */
    public void setEntries(ArrayList<ServicesEntry> entries) {
        this.entries = entries;
    }

    /**
     * Recreates an empty list when entries has been set to null, so both add methods can append.
     */
    private void lazyInstant() {
        if (this.entries == null) {
            this.entries = new ArrayList<>();
        }
    }

    public boolean add(ServicesEntry servicesEntry) {
        lazyInstant();
        return this.entries.add(servicesEntry);
    }

    /**
     * The index must be between 0 and the current size, as in ArrayList.add; otherwise it throws
     * IndexOutOfBoundsException.
     */
    public void add(int index, ServicesEntry entry) {
        lazyInstant();
        this.entries.add(index, entry);
    }

    public LatLng getSearchCoords() {
        return searchCoords;
    }

    public void setSearchCoords(LatLng searchCoords) {
        this.searchCoords = searchCoords;
    }
}
