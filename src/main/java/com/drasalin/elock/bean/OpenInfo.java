package com.drasalin.elock.bean;

/**
 * The last battery reading of a device and when it was taken, stored as JSON per device.
 */
public class OpenInfo {
    private String device;
    /**
     * A Long, so it is null while no reading is stored.
     */
    private Long date;
    /**
     * The reading is kept as text.
     */
    private String batteryStr;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getBatteryStr() {
        return batteryStr;
    }

    public void setBatteryStr(String batteryStr) {
        this.batteryStr = batteryStr;
    }
}
