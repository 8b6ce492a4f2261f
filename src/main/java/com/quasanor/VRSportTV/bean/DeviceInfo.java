package com.quasanor.VRSportTV.bean;

/**
 * Holds one device's details; every field stays null or 0 until its setter is called.
 */
public class DeviceInfo {
    private int type;
    private String address;
    public void setType(int type) {
        this.type = type;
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

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    private String name;
    private String model;

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    private String firmware;

    public String getFirmware() {
        return firmware;
    }
}
