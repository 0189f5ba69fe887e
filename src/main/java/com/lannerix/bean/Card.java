/*
 * Holds a card number and a date as plain strings, with no parsing or checks, through simple
 * getters and setters.
 */
package com.lannerix.bean;

public class Card {

    private String cardNo;

    private String date;

    public String getCardNo() {
        return cardNo;
    }

    public String getDate() {
        return date;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
