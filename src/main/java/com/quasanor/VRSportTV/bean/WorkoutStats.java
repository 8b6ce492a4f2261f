package com.quasanor.VRSportTV.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Calories and distance are truncated, not rounded, when formatted.
 */
public class WorkoutStats {
    private int heartRate;
    private float calories;
    private float distanceMeters;
    private int frameCount;
    private String speedText;

    public String getDistanceKm() {
        //保留两位小数
        BigDecimal decimal = new BigDecimal(String.valueOf(distanceMeters / 1000));
        // Truncates the float's decimal form, e.g. 1239 m gives "1.23" and 290 m "0.29".
        decimal = decimal.setScale(2, RoundingMode.DOWN);
        return decimal.toString();
    }

    public void setDistanceMeters(float distanceMeters) {
        this.distanceMeters = distanceMeters;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setSpeedText(String speedText) {
        this.speedText = speedText;
    }

    /**
     * 保留两位小数的卡路里字符串
     */
    public String getCalories() {
        //保留两位小数
        BigDecimal decimal = new BigDecimal(String.valueOf(calories));
        // The float's decimal form is truncated, not its exact binary value, which for 0.29f lies
        // just below 0.29: it gives "0.29".
        decimal = decimal.setScale(2, RoundingMode.DOWN);
        return decimal.toString();
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public String getSpeedText() {
        return speedText;
    }
}
