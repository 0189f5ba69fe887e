/*
 * Holds an int id and a date string for a fingerprint entry, set and read through plain accessors.
 */
package com.lannerix.bean;

public class Fingerprint {

    private int id;

    private String date;

    public String getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

}
