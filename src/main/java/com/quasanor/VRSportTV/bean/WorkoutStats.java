package com.quasanor.VRSportTV.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Speed and distance are truncated, not rounded, when formatted.
 */
public class WorkoutStats {
    private int steps;
    private float speed;
    private float distanceMeters;
    private int calories;
    private String unit;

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

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * 保留两位小数的速度字符串
     */
    public String getSpeed() {
        //保留两位小数
        BigDecimal decimal = new BigDecimal(String.valueOf(speed));
        // The float's decimal form is truncated, not its exact binary value, which for 0.29f lies
        // just below 0.29: it gives "0.29".
        decimal = decimal.setScale(2, RoundingMode.DOWN);
        return decimal.toString();
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getCalories() {
        return calories;
    }

    public int getSteps() {
        return steps;
    }

    public String getUnit() {
        return unit;
    }
}
