package com.jaldero.sdk.band.callback;

import com.jaldero.sdk.band.parcel.StepData;

public interface RealtimeHeartRateListener {
    void onHeartRateData(StepData data);
}
