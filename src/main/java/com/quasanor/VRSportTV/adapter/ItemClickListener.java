package com.quasanor.VRSportTV.adapter;

import android.view.View;

/**
 * Click callback that receives the clicked view and an int passed as what.
 */
public interface ItemClickListener {

    void onItemClick(View v, int what);
}
