/*
 * Callback that receives a StepData built from a steps reply.
 */
package com.jaldero.sdk.band.callback;

import com.jaldero.sdk.band.parcel.StepData;

public interface StepDataListener {
    void onStepData(StepData data);
}
