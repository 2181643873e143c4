package com.calvarix.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * The info window of an onsite report marker: the report text (the marker title) above its local
 * time (the snippet). An empty snippet is not shown.
 */
public class CustomClusterItem extends LinearLayout {

    public CustomClusterItem(Context context, Marker marker) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.custom_cluster_item, this, true);
        ((TextView) findViewById(R.id.cluster_item_title)).setText(marker.getTitle());
        TextView snippet = findViewById(R.id.cluster_item_snippet);
        if (TextUtils.isEmpty(marker.getSnippet())) {
            snippet.setVisibility(GONE);
        } else {
            snippet.setText(marker.getSnippet());
        }
    }
}
