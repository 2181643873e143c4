package com.calvarix.android.data;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvarix.android.R;

/**
 * A legend page that is one picture, such as a colour scale. The bitmap may be null while the
 * picture is still downloading; the page is then empty.
 */
public class BitmapLegendPage extends LegendPage {
    private final Bitmap bitmap;

    public BitmapLegendPage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View page = inflater.inflate(R.layout.legend_bitmap_page, container, false);
        ImageView image = page.findViewById(R.id.legend_image);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
        return page;
    }
}
