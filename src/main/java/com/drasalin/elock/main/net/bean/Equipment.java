/*
 * Holds one piece of equipment as plain fields: string identifiers, a nickname, timezone, address,
 * network id, Tuya device and product ids, and a numeric type. Every field has a getter and setter
 * that store or return the value unchecked.
 */
package com.drasalin.elock.main.net.bean;

public class Equipment {

    private String equipmentId;
    private String bizId;
    private String equipmentControlId;
    /**
     * Boxed, so it stays null until a setter runs.
     */
    private Integer type;
    private String nickName;
    private String timezone;
    private String equipmentAddress;
    private String networkId;
    private String tuyaDeviceId;
    private String tuyaPid;

    public String getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getEquipmentControlId() {
        return equipmentControlId;
    }

    public void setEquipmentControlId(String equipmentControlId) {
        this.equipmentControlId = equipmentControlId;
    }

    /**
     * Unboxes the field, so calling this before type is set throws NullPointerException.
     */
    public int getType() {
        return type;
    }

    /**
     * An int argument resolves to this overload, and the value is boxed on store.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getEquipmentAddress() {
        return equipmentAddress;
    }

    public void setEquipmentAddress(String equipmentAddress) {
        this.equipmentAddress = equipmentAddress;
    }

    /**
     * An Integer argument resolves here, and only this overload can store null.
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getTuyaDeviceId() {
        return tuyaDeviceId;
    }

    public void setTuyaDeviceId(String tuyaDeviceId) {
        this.tuyaDeviceId = tuyaDeviceId;
    }

    public String getTuyaPid() {
        return tuyaPid;
    }

    public void setTuyaPid(String tuyaPid) {
        this.tuyaPid = tuyaPid;
    }
}
