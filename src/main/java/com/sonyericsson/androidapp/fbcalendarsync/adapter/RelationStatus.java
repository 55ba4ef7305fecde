/*
 * Plain holder for a contact's relationship. The constructor sets the parsed relation, the partner
 * name and the icon resource, and the full title is attached separately through setRelationTitle,
 * so relationTitle stays null until that call.
 */
package com.sonyericsson.androidapp.fbcalendarsync.adapter;

/**
 * Relationship for a contact.
 */
public class RelationStatus {

    /**
     * Predefined relationship e.g. Single, married to ...
     */
    public String relationTitle = null;

    /**
     * Predefined relationship extracted from relation title e.g. Single, Married etc.
     */
    public String relation = null;

    /**
     * Partner name taken from the relation title; null when the constructor is given none.
     */
    public String partner = null;

    /**
     * Relationship icon extracted from relation title.
     */
    public int resId = 0;

    /**
     * Constructor for RelationStatus
     *
     * @param relation The relationship extracted from relationTitle.
     * @param partner The name of partner extracted from relationTitle.
     * @param resId The icon of relationship.
     */
    public RelationStatus(String relation, String partner, int resId) {
        this.relation = relation;
        this.partner = partner;
        this.resId = resId;
    }

    /**
     * Set relation title.
     *
     * @param relationTitle Predefined relationship e.g. Single, married to ...
     */
    public void setRelationTitle(String relationTitle) {
        this.relationTitle = relationTitle;
    }
}
