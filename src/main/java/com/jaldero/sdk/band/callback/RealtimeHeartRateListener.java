package com.jaldero.sdk.band.callback;

import com.jaldero.sdk.band.parcel.HeartRateData;

public interface RealtimeHeartRateListener {
    void onHeartRateData(HeartRateData data);
}
