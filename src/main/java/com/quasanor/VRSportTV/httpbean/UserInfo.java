/*
 * User profile record holding identity, login, body measures, level and growth data, mileage
 * strings and two MyDate timestamps. Most getters pass fields straight through. The exceptions are
 * the two total-kilometre getters, which truncate totalKm to one decimal place, and height and
 * weight, which drop their fractions when cast to int. Only totalKm, userLogo and userNickName
 * have setters.
 */
package com.quasanor.VRSportTV.httpbean;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UserInfo {
    private int levelId;
    private int nextLevelExp;
    private int rowNum;
    private String today;
    private String total;
    private double totalKm;
    private String userAge;
    private MyDate userCreateDate;
    private String userDistance;
    private int userGrowthValue;
    private float userHeight;
    private String userId;
    private String userLatitude;
    private String userLogo;
    private String userLongitude;
    private String userName;
    private String userNickName;
    private String userPassword;
    private String userPhone;
    private String userSex;
    private String userSignature;
    private String userTodayMileage;
    private String userTotalMileage;
    private MyDate userUpdateDate;
    private String userWeekMileage;
    private float userWeight;

    public int getLevelId() {
        return levelId;
    }

    public int getNextLevelExp() {
        return nextLevelExp;
    }

    public int getRowNum() {
        return rowNum;
    }

    public String getToday() {
        return today;
    }

    public String getTotal() {
        return total;
    }

    /**
     * Truncates toward zero instead of rounding: 12.39 gives 12.3 and -1.25 gives -1.2. new
     * BigDecimal(double) throws NumberFormatException if totalKm is NaN or infinite.
     */
    public double getTotalKm() {
        BigDecimal decimal = new BigDecimal(totalKm).setScale(1, RoundingMode.DOWN);
        return decimal.doubleValue();
    }

    /**
     * Uses the same truncation as getTotalKm but always shows one decimal and appends "km" without
     * a space, so 5 becomes "5.0km" and 12.39 becomes "12.3km".
     */
    public String getTotalKmStr() {
        BigDecimal decimal = new BigDecimal(totalKm).setScale(1, RoundingMode.DOWN);
        return decimal.toString() + "km";
    }

    public String getUserAge() {
        return userAge;
    }

    public MyDate getUserCreateDate() {
        return userCreateDate;
    }

    public String getUserDistance() {
        return userDistance;
    }

    public int getUserGrowthValue() {
        return userGrowthValue;
    }

    /**
     * The cast drops the fraction rather than rounding, so 175.9 returns 175.
     */
    public int getUserHeight() {
        return (int) userHeight;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLatitude() {
        return userLatitude;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserLongitude() {
        return userLongitude;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getUserSex() {
        return userSex;
    }

    public String getUserSignature() {
        return userSignature;
    }

    public String getUserTodayMileage() {
        return userTodayMileage;
    }

    public String getUserTotalMileage() {
        return userTotalMileage;
    }

    public MyDate getUserUpdateDate() {
        return userUpdateDate;
    }

    public String getUserWeekMileage() {
        return userWeekMileage;
    }

    /**
     * Truncated the same way as height: 68.7 returns 68.
     */
    public int getUserWeight() {
        return (int) userWeight;
    }

    public void setTotalKm(double totalKm) {
        this.totalKm = totalKm;
    }

    public void setUserLogo(String userLogo) {
        this.userLogo = userLogo;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }
}
