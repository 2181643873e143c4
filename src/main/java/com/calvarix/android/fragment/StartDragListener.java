package com.calvarix.android.fragment;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told by a list row when the user touches its drag handle, so the screen can start dragging that
 * row with its ItemTouchHelper.
 */
public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
