/*
 * One exercise record with speeds, calories, distance, a start and end MyDate and the scene it was
 * done in. Beyond plain accessors it derives two strings from the dates: the end time URL-encoded
 * as UTF-8 for use in a request, and the elapsed time from createDate to endDate as "HH:MM:SS".
 * Both derived getters dereference the date fields, so the matching setters must be called first
 * or they throw NullPointerException.
 */
package com.quasanor.VRSportTV.httpbean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 运动记录
 */

public class SportRecord {
    private double aveSpeed;
    private double consumptionCalories;
    private MyDate createDate;
    private double cyclingDistance;
    private MyDate endDate;
    private double maximumSpeed;
    private int recordId;
    private int recordType;
    private String userId;
    private int vrId;
    private String vrName;

    public double getAveSpeed() {
        return aveSpeed;
    }

    public double getConsumptionCalories() {
        return consumptionCalories;
    }

    public MyDate getCreateDate() {
        return createDate;
    }

    public double getCyclingDistance() {
        return cyclingDistance;
    }

    /**
     * Returns the UTF-8 URL-encoded form of the end date, so spaces become "+" and ":" becomes
     * "%3A". It returns "" only if the encoding is refused, which does not happen for UTF-8 on a
     * standard Java runtime.
     */
    public String getEndDataEncoder() {
        String endDateStr = "";
        try {
            //进行URL编码
            endDateStr = URLEncoder.encode(endDate.getStandardDateAndTime(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return endDateStr;
    }

    public MyDate getEndDate() {
        return endDate;
    }

    /**
     * Same text as getEndDataEncoder but not encoded.
     */
    public String getEndDateFormat() {
        return endDate.getStandardDateAndTime();
    }

    public double getMaximumSpeed() {
        return maximumSpeed;
    }

    public int getRecordId() {
        return recordId;
    }

    public int getRecordType() {
        return recordType;
    }

    /**
     * Subtracts each date component separately instead of comparing whole timestamps, then
     * normalises the differences through the borrow steps below.
     */
    public String getTimeCount() {
        StringBuilder sb = new StringBuilder();
        // Only the day, hour, minute and second parts are compared, so the result depends on how
        // MyDate reports getDay.
        int day = endDate.getDay() - createDate.getDay();
        int hours = endDate.getHours() - createDate.getHours();
        int minutes = endDate.getMinutes() - createDate.getMinutes();
        int seconds = endDate.getSeconds() - createDate.getSeconds();

        // Borrow from the next larger unit when a difference is negative, smallest unit first so
        // that a borrow can itself be borrowed for. Example: 10:50:30 to 12:10:15 gives 2h, -40m,
        // -15s. That becomes 45s and -41m, then 1h 19m, so "01:19:45"; 10:05:30 to 11:05:15 gives
        // "00:59:45".
        if (seconds < 0) {
            minutes--;
            seconds += 60;
        }
        if (minutes < 0) {
            hours--;
            minutes += 60;
        }
        if (hours < 0) {
            day--;
            hours += 24;
        }

        // Caps the output so hours fit in two digits: 4 days 3 hours gives 4*24+3 = 99 hours, so
        // "99:59:59" is the largest real result, and anything longer returns "99:99:99".
        if (day > 4) {
            return "99:99:99";
        } else if (day == 4) {
            if (hours > 3) {
                return "99:99:99";
            }
        }

        // Folds whole days into hours, for example day 1 and hours 2 become 26.
        hours += day * 24;
        // Each unit is zero-padded to two digits, so 7 becomes "07" while 26 stays "26".
        if (hours < 10) {
            sb.append("0").append(hours).append(":");
        } else {
            sb.append(hours).append(":");
        }

        if (minutes < 10) {
            sb.append("0").append(minutes).append(":");
        } else {
            sb.append(minutes).append(":");
        }

        if (seconds < 10) {
            sb.append("0").append(seconds);
        } else {
            sb.append(seconds);
        }

        return sb.toString();
    }

    public String getUserId() {
        return userId;
    }

    public int getVrId() {
        return vrId;
    }

    public String getVrName() {
        return vrName;
    }

    public void setAveSpeed(double aveSpeed) {
        this.aveSpeed = aveSpeed;
    }

    public void setConsumptionCalories(double consumptionCalories) {
        this.consumptionCalories = consumptionCalories;
    }

    public void setCreateDate(MyDate createDate) {
        this.createDate = createDate;
    }

    public void setCyclingDistance(double cyclingDistance) {
        this.cyclingDistance = cyclingDistance;
    }

    public void setEndDate(MyDate endDate) {
        this.endDate = endDate;
    }

    public void setMaximumSpeed(double maximumSpeed) {
        this.maximumSpeed = maximumSpeed;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVrId(int vrId) {
        this.vrId = vrId;
    }

    public void setVrName(String vrName) {
        this.vrName = vrName;
    }
}
