package com.calvarix.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;

/**
 * A TextView in the app's font. The font is an asset path, set in a layout with the typefaceAsset
 * attribute; without it DEFAULT_TYPEFACE is used. The text style (bold, italic) of the view is kept.
 */
public class TypefacedTextView extends AppCompatTextView {
    public static final String DEFAULT_TYPEFACE = "fonts/Regular.ttf";

    public TypefacedTextView(Context context) {
        this(context, null);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
        String asset = a.getString(R.styleable.TypefacedTextView_typefaceAsset);
        a.recycle();
        applyTypeface(this, asset);
    }

    static void applyTypeface(android.widget.TextView view, String asset) {
        if (asset == null || asset.isEmpty()) {
            asset = DEFAULT_TYPEFACE;
        }
        Typeface current = view.getTypeface();
        int style = current != null ? current.getStyle() : Typeface.NORMAL;
        view.setTypeface(CalvaRixApplication.getTypeface(view.getContext(), asset), style);
    }
}
