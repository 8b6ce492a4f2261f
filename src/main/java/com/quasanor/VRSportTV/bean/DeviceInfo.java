package com.quasanor.VRSportTV.bean;

/**
 * A use of a Bluetooth device, as the local BTRecord table keeps it; every field stays null or 0
 * until its setter is called.
 */
public class DeviceInfo {
    private int id;
    private String address;
    public void setId(int id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    private String name;
    private String userId;

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    private String timeStamp;

    public String getTimeStamp() {
        return timeStamp;
    }
}
