/*
 * Holds one lock from the server's list as get/set pairs, plus getProduct, which asks
 * DeviceManager for a Product on each call instead of storing one. admin is a primitive boolean
 * and reads false when never set. The Integer and Long fields read null when unset. An unset
 * startDate or endDate is therefore null, which is not the 0 that means no limit.
 */
package com.drasalin.tt.activity.bean;

import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.data.DeviceManager;

/**
 * A TTLock lock this account holds a key of, as the server lists it; admin for the owner's key,
 * otherwise startDate/endDate bound the key (both 0: no limit).
 */
public class TTDevice {
    private String lockData;
    private String lockName;
    private String lockMac;
    private String lockAlias;
    private Integer lockId;
    private Integer dynPasswordVersion;
    /**
     * Primitive, so it can never be null; a lock whose admin was never set reads as not admin.
     */
    private boolean admin;
    /**
     * No unit is given or applied here; the getter returns the value as set.
     */
    private Long timezoneOffset;
    /**
     * A null Long differs from 0: test for null before unboxing, or a NullPointerException is
     * thrown.
     */
    private Long startDate;
    private Long endDate;

    /**
     * The result is not kept in a field; each call passes this object to
     * DeviceManager.getProductByDevice again.
     */
    public Product getProduct() {
        return DeviceManager.getProductByDevice(this);
    }

    public String getLockData() {
        return lockData;
    }

    public void setLockData(String lockData) {
        this.lockData = lockData;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getLockMac() {
        return lockMac;
    }

    public void setLockMac(String lockMac) {
        this.lockMac = lockMac;
    }

    public String getLockAlias() {
        return lockAlias;
    }

    public void setLockAlias(String lockAlias) {
        this.lockAlias = lockAlias;
    }

    public Integer getLockId() {
        return lockId;
    }

    public void setLockId(Integer lockId) {
        this.lockId = lockId;
    }

    public Integer getDynPasswordVersion() {
        return dynPasswordVersion;
    }

    public void setDynPasswordVersion(Integer dynPasswordVersion) {
        this.dynPasswordVersion = dynPasswordVersion;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public Long getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(Long timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }
}
