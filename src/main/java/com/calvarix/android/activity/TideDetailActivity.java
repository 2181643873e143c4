/*
 * Puts the tide station name from the intent into the screen title and the tide_station_name view,
 * after the base class setup and title margin.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calvarix.android.R;

/**
 * Shows the tide station picked in TideListActivity, whose name arrives in the "tideName" extra.
 */
public class TideDetailActivity extends CalvaRixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tide_detail);
        setMarginToTitle();

        String tideName = getIntent().getStringExtra("tideName");
        // A missing extra becomes an empty string, so the title and view get blank text instead of
        // null.
        if (tideName == null) {
            tideName = "";
        }
        setTitle(tideName);

        TextView nameView = findViewById(R.id.tide_station_name);
        nameView.setText(tideName);
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}
