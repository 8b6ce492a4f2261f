/*
 * Callback for one blood-pressure reading, passing the diastolic value before the systolic.
 */
package com.jaldero.sdk.band.callback;

public interface BloodPressureListener {
    void onBloodPressure(int diastolic, int systolic);
}
