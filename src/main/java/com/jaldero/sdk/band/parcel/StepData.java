/*
 * Immutable holder for the step count, distance and calories from a steps reply, read through
 * getters.
 */
package com.jaldero.sdk.band.parcel;

/**
 * Values of the 21-byte steps reply; the first and last values are not kept, as nothing reads them.
 */
public class StepData {
    private int steps;

    private int distance;

    private int calories;

    /**
     * Callers must pass all five values in reply order; only the middle three are stored.
     */
    public StepData(int first, int steps, int distance, int calories, int last) {
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
    }

    public int getSteps() { return steps; }

    public int getDistance() { return distance; }

    public int getCalories() { return calories; }
}
