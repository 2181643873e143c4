/*
 * Renders map marker bitmaps for a Spot. getDrawable picks one drawable resource from the spot's
 * status, provider or type and the current UniversalMapFragment mode. It scales that image by
 * MARKER_SCALE, rotates arrow images by the wind direction in degrees, and when speed is shown
 * appends the rounded average speed to the right of the icon, drawn first with a black stroke
 * paint and then with a colored fill paint. The two Paint objects are static and set up once when
 * the class loads, from the screen density, and the fill color is changed on each call. Every
 * other public method delegates to getDrawable, which returns null when no resource was chosen.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.UniversalMapFragment;

public class MarkerDrawable extends BitmapDrawable {

    /**
     * Shared by all instances: paintStroke draws the dark outline under the digits and paintFill
     * the colored digits on top.
     */
    private static Paint paintStroke;
    private static Paint paintFill;
    /**
     * Read once at class load from the application's resources; both the paint setup and
     * getDrawable use it.
     */
    private static DisplayMetrics metrics = CalvaRixApplication.getInstance().getResources().getDisplayMetrics();

    /**
     * Factor applied both to marker image size and to text size, e.g. an image 80 px tall becomes
     * 52 px.
     */
    private static final float MARKER_SCALE = 0.65f;

    static {
        // Stroke width in pixels by density bucket: 1 for low and medium, 2 for high, TV, 400 and
        // xhigh, and 4 for every other value such as xxhigh.
        int size;
        paintFill = new Paint();
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setTextAlign(Paint.Align.LEFT);
        paintFill.setTypeface(Typeface.DEFAULT_BOLD);
        paintFill.setTextSize(MARKER_SCALE * CalvaRixApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.spot_text_size));
        paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            size = 1;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_TV ||
                metrics.densityDpi == DisplayMetrics.DENSITY_400 || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            size = 2;
        } else {
            size = 4;
        }
        paintStroke.setStrokeWidth(size);
        paintStroke.setStrokeJoin(Paint.Join.ROUND);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.BLACK);
        paintStroke.setTextAlign(Paint.Align.LEFT);
        paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
        paintStroke.setTextSize(MARKER_SCALE * CalvaRixApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.spot_text_size));
        // Adds a black shadow of radius 3, offset one pixel right and down, behind the outlined
        // text.
        paintStroke.setShadowLayer(3, 1, 1, Color.BLACK);
    }

    /**
     * Speed text is always requested; isPlaces picks the selected variants of the images.
     */
    public BitmapDrawable getDrawable(Context context, Spot spot, boolean isPlaces) {
        return getDrawable(context, spot, true, false, isPlaces);
    }

    public BitmapDrawable getDrawable(Context context, Spot spot) {
        return getDrawable(context, spot, true, false, false);
    }

    /**
     * Same as the plain overload but passes the nowcast flag.
     */
    public BitmapDrawable getDrawableNowcast(Context context, Spot spot) {
        return getDrawable(context, spot, true, true, false);
    }

    public BitmapDrawable getDrawable(Context context, Spot spot, boolean showSpeed, boolean isNowcast, boolean isPlaces) {
        Bitmap result = null;
        int baseId = -1;
        int drawableId = -1;
        // first holds the rounded average speed and stays -1 when none is known, which suppresses
        // drawing the digits; second holds the digit color.
        long first = -1;
        int second = -1;

        // Defaults are no rotation and speed text drawn; the branches below change these.
        boolean shouldRotate = false;
        boolean drawSpeed = true;
        if (metrics.densityDpi != DisplayMetrics.DENSITY_XXHIGH)
            baseId = metrics.densityDpi;
        if (showSpeed && metrics.densityDpi != DisplayMetrics.DENSITY_MEDIUM) {
            baseId = metrics.densityDpi;
        }
        // The first matching branch wins: status down, then status late, then provider, then type.
        // A late spot from any provider therefore gets the gray images.
        if (spot.getStatusID() == Spot.STATUS_DOWN) {
            if (isPlaces)
                drawableId = R.drawable.down_selected;
            else
                drawableId = R.drawable.down;
        } else if (spot.getStatusID() == Spot.STATUS_LATE) {
            // An empty direction or the literal text "null" gives a dot image that is not rotated.
            if ((TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null"))) {
                if (isPlaces)
                    drawableId = R.drawable.gray_null_selected;
                else
                    drawableId = R.drawable.gray_null;

            } else {
                // In the arrow modes the image is rotated by direction; in any other mode a square
                // is used and the speed text is dropped.
                if (UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_LIVE_WIND ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_NAUTICAL ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_CUSTOM) {
                    shouldRotate = true;
                    if (isPlaces)
                        drawableId = R.drawable.gray_arrow_selected;
                    else
                        drawableId = R.drawable.gray_arrow;
                } else {
                    drawableId = R.drawable.ws_square;
                    drawSpeed = false;
                }
            }
            // Speed is kept unless it equals 999.99 exactly; Math.round turns, e.g., 12.5 into 13.
            if (Double.compare(spot.getWindSpeedAvg(), 999.99) != 0) {
                first = Math.round(spot.getWindSpeedAvg());
                second = context.getResources().getColor(R.color.spot_gray);
            }
        } else if (spot.getProvider() == Spot.PROVIDER_TYPE_BRARAVIO) {
            if ((TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null"))) {
                if (isPlaces)
                    drawableId = R.drawable.yellow_null_selected;

                else
                    drawableId = R.drawable.yellow_null;
            } else {
                if (UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_LIVE_WIND ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_NAUTICAL ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_CUSTOM) {
                    shouldRotate = true;
                    if (isPlaces)
                        drawableId = R.drawable.yellow_arrow_selected;
                    else
                        drawableId = R.drawable.yellow_arrow;
                } else {
                    drawableId = R.drawable.wf_square;
                    drawSpeed = false;
                }
            }
            if (spot.getWindSpeedAvg() != 999.99) {
                first = Math.round(spot.getWindSpeedAvg());
                second = context.getResources().getColor(R.color.spot_yellow);
            }
        } else if (spot.getProvider() == Spot.PROVIDER_TYPE_SMARTWEATHER || spot.getProvider() == Spot.PROVIDER_TYPE_TEMPEST_RAW_WIND) {
            if ((TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null"))) {
                if (isPlaces)
                    drawableId = R.drawable.green_null_selected;
                else
                    drawableId = R.drawable.green_null;

            } else {
                if (UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_LIVE_WIND ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_NAUTICAL ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_CUSTOM) {
                    shouldRotate = true;
                    if (isPlaces)
                        drawableId = R.drawable.green_arrow_selected;
                    else
                        drawableId = R.drawable.green_arrow;
                } else {
                    drawableId = R.drawable.sw_square;
                    drawSpeed = false;
                }
            }
            if (spot.getWindSpeedAvg() != 999.99) {
                first = Math.round(spot.getWindSpeedAvg());
                second = context.getResources().getColor(R.color.spot_green);
            }
        } else if (spot.getProvider() == Spot.PROVIDER_TYPE_AIB) {
            if ((TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null"))) {
                if (isPlaces)
                    drawableId = R.drawable.dot_aib_selected;
                else
                    drawableId = R.drawable.dot_aib;
            } else {
                if (UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_LIVE_WIND ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_NAUTICAL ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_CUSTOM) {
                    shouldRotate = true;
                    if (isPlaces)
                        drawableId = R.drawable.arrow_aib_selected;
                    else
                        drawableId = R.drawable.arrow_aib;
                } else {
                    drawableId = R.drawable.square_aib;
                    drawSpeed = false;
                }
            }
            if (spot.getWindSpeedAvg() != 999.99) {
                first = Math.round(spot.getWindSpeedAvg());
                second = context.getResources().getColor(R.color.spot_orange);
            }
        } else if (spot.getType() == 1) {
            if ((TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null"))) {
                if (isPlaces)
                    drawableId = R.drawable.white_null_selected;
                else
                    drawableId = R.drawable.white_null;
            } else {
                if (UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_LIVE_WIND ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_NAUTICAL ||
                        UniversalMapFragment.getMode() == UniversalMapFragment.MODE_CUSTOM) {
                    shouldRotate = true;
                    if (isPlaces)
                        drawableId = R.drawable.white_arrow_selected;
                    else
                        drawableId = R.drawable.white_arrow;
                } else {
                    drawableId = R.drawable.ws_square;
                    drawSpeed = false;
                }
            }
            if (spot.getWindSpeedAvg() != 999.99) {
                first = Math.round(spot.getWindSpeedAvg());
                second = context.getResources().getColor(R.color.spot_white);
            }
        } else if (spot.getType() == 100 || spot.getType() == 101 || spot.getType() == 138) {
            if (UniversalMapFragment.getMode() != UniversalMapFragment.MODE_NOWCAST &&
                    (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null"))) {
                drawableId = R.drawable.poi;
            } else if (UniversalMapFragment.getMode() != UniversalMapFragment.MODE_NOWCAST && UniversalMapFragment.getMode() != UniversalMapFragment.MODE_OBSERVATION &&
                    UniversalMapFragment.getMode() != UniversalMapFragment.MODE_FAVORITES && UniversalMapFragment.getMode() != UniversalMapFragment.MODE_NAUTICAL &&
                    UniversalMapFragment.getMode() != UniversalMapFragment.MODE_CUSTOM) {
                drawableId = R.drawable.poi;
                drawSpeed = false;
            } else {
                shouldRotate = true;
                if (isPlaces)
                    drawableId = R.drawable.blue_arrow_nowcast_selected;
                else
                    drawableId = R.drawable.blue_arrow_nowcast;
            }
        }
        // No branch chose an image, e.g. for a spot that matches none of the statuses, providers
        // or types, so null is returned.
        if (drawableId != -1) {
            try {
                // Decodes the resource, then shrinks it by MARKER_SCALE, e.g. 60 × 80 to 39 × 52;
                // the decoded original is recycled when a new bitmap was made.
                Bitmap original = BitmapFactory.decodeResource(context.getResources(), drawableId);
                result = Bitmap.createScaledBitmap(original, Math.round(original.getWidth() * MARKER_SCALE),
                        Math.round(original.getHeight() * MARKER_SCALE), true);
                if (result != original)
                    original.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A rotated copy is sized to the rotated bounds, so it can be larger than the source
            // for angles that are not multiples of 90.
            if (shouldRotate)
                result = getRotatedBitmap(result, spot.getWindDirectionDeg());
            // Worked layout for a 40 × 52 icon and text 18 wide and 20 high: height 52 and
            // midPosition 20. left is 40 − 2 = 38, so the digits overlap the icon's last 5 %. The
            // bitmap is 38 + 18 + 10 = 66 wide, and the baseline sits at 52 − 32 / 2 = 36.
            if (drawSpeed) {
                int left;
                int right;
                int requiredHeight;

                String text = String.valueOf(first);
                paintFill.setColor(second);
                Rect textBounds = new Rect();
                paintFill.getTextBounds(text, 0, text.length(), textBounds);

                int height = Math.max(result.getHeight(), textBounds.height());
                int midPosition = Math.min(result.getHeight(), textBounds.height());
                int width = result.getWidth();
                left = width - Math.round(width * 0.05f);
                right = left + textBounds.width() + 10;
                requiredHeight = height;

                // Canvas for icon plus text; the icon is drawn at the origin and its bitmap
                // recycled right after.
                Bitmap bitmap = Bitmap.createBitmap(right, requiredHeight, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(result, 0, 0, null);
                result.recycle();
                // Stroke first, fill second, so the colored digits sit on the black outline.
                if (first != -1) {
                    canvas.drawText(text, left, requiredHeight - (requiredHeight - midPosition) / 2, paintStroke);
                    canvas.drawText(text, left, requiredHeight - (requiredHeight - midPosition) / 2, paintFill);
                }
                result = bitmap;
            } else {
                // Without speed, the icon is copied into a bitmap of the same size, in the same
                // config that the speed path produces.
                Bitmap bitmap = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas drawable = new Canvas(bitmap);
                drawable.drawBitmap(result, 0, 0, null);
                result.recycle();
                result = bitmap; // no speed
            }
            // Scaled to its own size; the input is recycled when a new bitmap comes back.
            result = getScaledBitmap(result);
            return new BitmapDrawable(result);
        }
        return null;
    }


    /**
     * Brings the angle into range with a single step, e.g. -30 becomes 330 and 370 becomes 10,
     * then rotates about the bitmap center.
     */
    private Bitmap getRotatedBitmap(Bitmap source, float angle) {
        if (angle < 0) {
            angle += 360;
        } else if (angle > 360) {
            angle -= 360;
        }
        Bitmap result = source;
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, source.getWidth() / 2, source.getHeight() / 2);
        result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The source is recycled only when createBitmap returned a new object.
        if (result != source)
            source.recycle();
        return result;
    }

    private Bitmap getScaledBitmap(Bitmap source) {
        Bitmap result = Bitmap.createScaledBitmap(source, source.getWidth(), source.getHeight(), true);
        if (result != source)
            source.recycle();
        return result;
    }

    /**
     * Doubles both sides, e.g. 66 × 52 to 132 × 104, recycling the source when a new bitmap is
     * made.
     */
    private Bitmap getScaledBitmapToBig(Bitmap source){
        Bitmap result = Bitmap.createScaledBitmap(source, source.getWidth()*2, source.getHeight()*2, true);
        if (result != source)
            source.recycle();
        return result;
    }

    /**
     * List entries use the same markers as the map.
     */
    public BitmapDrawable getDrawableForList(Context context, Spot spot) {
        return getDrawable(context, spot);
    }

    public BitmapDrawable getDrawableForNowCastList(Context context, Spot spot) {
        return getDrawableNowcast(context, spot);
    }

}
