package com.drasalin.elock.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * Value object for one enrolled card, shaped like Finger. Its natural order is descending by cardNo.
 */
public class Card implements Serializable, Comparable<Card> {
    private static final long serialVersionUID = 1L;
    //卡号
    private String cardNo;
    //管理员
    private String username;
    //创建时间
    private Long createTime;
    //生效时间
    private Long effectTime;

    public Card() {
    }

    /**
     * The effectTime argument comes before createTime. Both are primitives, so this constructor
     * never leaves them null; the setters can.
     */
    public Card(String cardNo, String username, long effectTime, long createTime) {
        this.cardNo = cardNo;
        this.username = username;
        this.effectTime = effectTime;
        this.createTime = createTime;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Long effectTime) {
        this.effectTime = effectTime;
    }

    @Override
    public boolean equals(Object o) {
        // Like Finger: the same card number with the same effect time is the same card.
        return o instanceof Card && Objects.equals(cardNo, ((Card) o).cardNo) && Objects.equals(effectTime, ((Card) o).effectTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal cards share a hash.
        return Objects.hash(cardNo, effectTime);
    }

    @Override
    public int compareTo(Card c) {
        // Argument first for descending order. cardNo is compared as text, so "9" sorts before
        // "10". Only cardNo is compared, so two cards with the same number compare as 0 even when
        // equals says they differ.
        return c.cardNo.compareTo(cardNo);
    }
}
