/*
 * Serializable holder for a band's steps, distance and calories, filled through setters;
 * getCaloriesStr shows the calories with two decimals.
 */
package com.quasanor.VRSportTV.bean;

import java.io.Serializable;
import java.math.BigDecimal;

public class BandStepInfo implements Serializable {
    private int steps;
    private int distance;
    private double calories;

    public BandStepInfo(){}

    public double getCalories() {
        return calories;
    }

    public String getCaloriesStr() {
        //保留两位小数
        BigDecimal decimal = new BigDecimal(calories);
        // Rounds half-up to two places: 3.456 gives "3.46" and 0 gives "0.00". The BigDecimal
        // takes the exact double value, so a value near a half can round down.
        decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return decimal.toString();
    }

    public int getDistance() {
        return distance;
    }

    public int getSteps() {
        return steps;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

}
