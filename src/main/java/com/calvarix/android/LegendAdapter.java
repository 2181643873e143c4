package com.calvarix.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.calvarix.android.data.LegendPage;

import java.util.List;

/**
 * Pages of the map legend. The list is shared with the map, which changes it in place and then
 * calls notifyDataSetChanged; every page is then built again.
 */
public class LegendAdapter extends PagerAdapter {
    private final List<LegendPage> pages;

    public LegendAdapter(List<LegendPage> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = pages.get(position).createView(LayoutInflater.from(container.getContext()), container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
