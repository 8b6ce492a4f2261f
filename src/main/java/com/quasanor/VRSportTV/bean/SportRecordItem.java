/*
 * Plain mutable record of one workout, set field by field and read back through getters. Every
 * measurement is kept as a string except month and time. getEncodedDate turns the date into a
 * form-encoded value ready to place in a URL.
 */
package com.quasanor.VRSportTV.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A sport record, as the local SportRecord table keeps it or the record list shows it. Only date
 * and vrId read back as "" when unset; the other string getters can return null.
 */
public class SportRecordItem {
    private String timeCount;
    /**
     * Because month and time are ints, they read 0 when never set rather than null.
     */
    private int month;
    private String day;
    /**
     * Ride screens store this as "yyyy-MM-dd HH:mm:ss" text, the form MainActivityTest checks.
     */
    private String date;
    private String userId;
    private String longitude;
    private String sportType;
    private String latitude;
    private String type;
    /**
     * Saved rides keep this with one decimal place, such as "20.0", the form MainActivityTest
     * checks with \d+\.\d.
     */
    private String maxSpeed;
    private String vrId;
    private String deviceName;
    private String deviceAddress;
    private String mileage;
    private String aveSpeed;
    private String consume;
    /**
     * For a ride ended at "0:00:40", MainActivityTest expects 40000 here, so the value is in
     * milliseconds.
     */
    private int time;

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getMileage() {
        return mileage;
    }

    public void setTimeCount(String timeCount) {
        this.timeCount = timeCount;
    }

    public String getTimeCount() {
        return timeCount;
    }

    public void setAveSpeed(String aveSpeed) {
        this.aveSpeed = aveSpeed;
    }

    public String getAveSpeed() {
        return aveSpeed;
    }

    public void setConsume(String consume) {
        this.consume = consume;
    }

    public String getConsume() {
        return consume;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getTime() {
        return time;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDate() {
        return date == null ? "" : date;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setSportType(String sportType) {
        this.sportType = sportType;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setMaxSpeed(String maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public String getSportType() {
        return sportType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Gives the date form-encoded for a URL. Spaces become '+', and a null date encodes to
     * "".
     */
    public String getEncodedDate() {
        // This local shadows the field, and the field is reached only through getDate.
        String date;
        // Colons are encoded too: "1-2 3:4" gives "1-2+3%3A4", with the hyphen kept.
        try {
            // getDate is used rather than the field, so null never reaches the encoder.
            date = URLEncoder.encode(getDate(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is always supported on Java, so this fallback of "" is not expected to run.
            date = "";
        }

        return date;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public void setVrId(String vrId) {
        this.vrId = vrId;
    }

    public String getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public String getVrId() {
        // A race ride stored with vrId "" for no scene reads the same as one whose vrId was never
        // set.
        return vrId == null ? "" : vrId;
    }
}
