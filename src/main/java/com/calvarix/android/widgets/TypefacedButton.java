/*
 * Reads the typefaceAsset attribute from the button's own styleable and hands it to
 * TypefacedTextView.applyTypeface. That method uses the default font when the attribute is absent
 * and keeps the button's bold or italic style.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.calvarix.android.R;

/**
 * A Button in the app's font; the font is chosen as for TypefacedTextView.
 */
public class TypefacedButton extends AppCompatButton {

    public TypefacedButton(Context context) {
        this(context, null);
    }

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TypefacedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor preview the button keeps its stock font.
        if (isInEditMode()) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedButton);
        String asset = a.getString(R.styleable.TypefacedButton_typefaceAsset);
        // The asset string is read before recycling, so the TypedArray can be released before the
        // font is applied.
        a.recycle();
        TypefacedTextView.applyTypeface(this, asset);
    }
}
