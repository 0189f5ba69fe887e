package com.drasalin.elock.bean;

import java.io.Serializable;

/**
 * One dynamic password sent for a lock, stored as JSON per device. unit tells how time (minutes)
 * is shown: 1 minutes, 2 hours, 3 days, 4 months, 5 once, 6 permanent, 7 until endDate. state 1
 * marks a deleted password. The newest comes first.
 */
public class DynPassword implements Serializable, Comparable<DynPassword> {
    private static final long serialVersionUID = 1L;
    private String password;
    private long createdTime;
    private int unit;
    private int time;
    private Long endDate;
    private String remark;
    private int state;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int compareTo(DynPassword p) {
        // Arguments swapped so the larger createdTime sorts first. Long.compare avoids the
        // overflow of subtracting two longs.
        return Long.compare(p.createdTime, createdTime);
    }
}
