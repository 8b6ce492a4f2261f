package com.quasanor.VRSportTV.adapter;

import android.view.View;

/**
 * Click callback that receives the clicked view and its adapter position.
 */
public interface ItemClickListener {

    void onItemClick(View v, int position);
}
