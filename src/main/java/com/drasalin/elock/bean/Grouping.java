package com.drasalin.elock.bean;

/**
 * A list row that belongs to a group; rows with the same group share one sticky header.
 */
public class Grouping {
    /**
     * Rows with the same value here sit under one header.
     */
    private String group;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
