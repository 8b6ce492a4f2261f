/*
 * Callback that receives a list of heart-rate values at once.
 */
package com.jaldero.sdk.band.listener;

import java.util.List;

public interface HeartRateListener {
    void onHeartRates(List<Integer> heartRates);
}
