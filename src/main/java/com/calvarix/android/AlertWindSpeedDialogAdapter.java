package com.calvarix.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Speed rows for AlertWindSpeedDialog, one of which is highlighted as the current pick.
 */
public class AlertWindSpeedDialogAdapter extends ArrayAdapter<String> {

    private int selectedPosition = -1;
    /**
     * The row view showing selectedPosition, or null while that row is off screen.
     */
    private View selectedView;

    public AlertWindSpeedDialogAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
        super(context, textViewResourceId, items);
    }

    /**
     * Moves the highlight to position. row is that position's view, or null when the row is not
     * laid out yet; getView highlights it once it is bound.
     */
    public void setCurrentHighlidedView(View row, int position) {
        if (selectedView != null) {
            setHighlighted(selectedView, false);
        }
        selectedPosition = position;
        selectedView = row;
        if (row != null) {
            setHighlighted(row, true);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // A recycled view may have shown the picked row before, so its state is set every time.
        if (position == selectedPosition) {
            setHighlighted(v, true);
            selectedView = v;
        } else {
            setHighlighted(v, false);
            if (selectedView == v) {
                selectedView = null;
            }
        }
        return v;
    }

    private void setHighlighted(View row, boolean highlighted) {
        if (highlighted) {
            row.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.alert_speed_selected));
        } else {
            row.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
