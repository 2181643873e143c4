// Stand-in for BitmapProcessor of the private com.derektrauger.library, whose artifact is not to
// be had: bitmap effects, written from its callers.
package com.derektrauger.library.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class BitmapProcessor {
    private final Context context;

    public BitmapProcessor(Context context) {
        this.context = context;
    }

    /** A copy of the image with its corners rounded by the given radius in dp. */
    public BitmapDrawable getRoundedCorners(BitmapDrawable drawable, int radiusDp) {
        Bitmap source = drawable.getBitmap();
        if (source == null) {
            return drawable;
        }
        Bitmap rounded = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = radiusDp * context.getResources().getDisplayMetrics().density;
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return new BitmapDrawable(context.getResources(), rounded);
    }
}
