/*
 * Callback that receives sleep data packed in a BandRecord.
 */
package com.jaldero.sdk.band.listener;

import com.jaldero.sdk.band.parcel.BandRecord;

public interface SleepDataListener {
    void onSleepData(BandRecord record);
}
