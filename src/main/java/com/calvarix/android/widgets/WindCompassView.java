/*
 * Draws a compass of 16 tappable wind directions and keeps the set of selected direction indices,
 * 0 to 15 clockwise from north in steps of 22.5 degrees. onSizeChanged scales every radius from
 * the smaller side of the view and caches each dot's position; onDraw then paints the background
 * disc, spokes, coloured arcs, dots and the eight cardinal labels from that cached geometry. A tap
 * near a dot toggles that index, redraws and hands the listener a copy of the selection. Selected
 * arcs and dots use the brand accent colour, others fixed greys.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvarix.android.R;

import java.util.HashSet;
import java.util.Set;

public class WindCompassView extends View {

    public interface OnDirectionChangedListener {
        void onDirectionChanged(Set<Integer> selectedDirections);
    }

    /**
     * Each ratio is multiplied by min(width, height); for 400 px the disc radius is 138.4, dots
     * orbit at 135.6 with radius 10, arcs are centred at 154 and 7.6 wide, and labels sit at
     * 178.4.
     */
    private static final float BG_RADIUS_RATIO = 0.346f;
    private static final float DOT_RADIUS_RATIO = 0.025f;
    private static final float LABEL_SIZE_RATIO = 0.042f;
    private static final float ARC_WIDTH_RATIO = 0.019f;
    private static final float ARC_CENTER_RATIO = 0.385f;
    private static final float DOT_ORBIT_RATIO = 0.339f;
    private static final float LABEL_RADIUS_RATIO = 0.446f;

    private static final String[] CARDINAL_LABELS =
            {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    /**
     * Label k is drawn at direction CARDINAL_INDICES[k], so the eight labels mark every other
     * direction, NE at index 2.
     */
    private static final int[] CARDINAL_INDICES = {0, 2, 4, 6, 8, 10, 12, 14};

    private float cx, cy, bgRadius, dotRadius, arcCenterRadius, arcWidth;
    private float dotOrbitRadius, labelRadius;
    /**
     * Screen x and y of each dot, filled in onSizeChanged and used for both drawing and hit
     * testing.
     */
    private float[][] dotCenters = new float[16][2];

    private final Set<Integer> selectedDirections = new HashSet<>();
    private OnDirectionChangedListener listener;

    /**
     * -1 marks the colour as not read yet; it is fetched through the view's Context on first use.
     */
    private int accentColor = -1;

    private int getAccentColor() {
        if (accentColor == -1) {
            accentColor = ContextCompat.getColor(getContext(), R.color.brand_accent_color);
        }
        return accentColor;
    }
    private final int unselectedArc  = Color.argb(191, 160, 165, 178);
    private final int unselectedDot  = Color.argb(230, 230, 230, 228);
    private final int spokeColor     = Color.argb(128, 175, 178, 190);

    private final Paint arcPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int bgCircleColor      = Color.argb(255, 46, 46, 46);
    private final Paint bgPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WindCompassView(Context context) {
        super(context);
        init();
    }

    public WindCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WindCompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        spokePaint.setStyle(Paint.Style.STROKE);
        spokePaint.setStrokeWidth(2f);
        spokePaint.setStrokeCap(Paint.Cap.BUTT);
        spokePaint.setColor(spokeColor);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);

        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(bgCircleColor);

        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnDirectionChangedListener(OnDirectionChangedListener l) {
        this.listener = l;
    }

    public void setBackgroundTransparent(boolean isTransparent) {
        // onDraw copies bgCircleColor into bgPaint on each pass, so invalidating is enough for the
        // change to show.
        this.bgCircleColor = isTransparent ? Color.TRANSPARENT : Color.argb(255, 46, 46, 46);
        this.invalidate();
    }

    /**
     * Replaces the old selection with a copy of the given indices; directions must not be null,
     * and the listener is not called here.
     */
    public void setSelectedDirections(Set<Integer> directions) {
        selectedDirections.clear();
        selectedDirections.addAll(directions);
        invalidate();
    }

    public Set<Integer> getSelectedDirections() {
        // Returns a copy, so callers cannot alter the view's state through it.
        return new HashSet<>(selectedDirections);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Taking the smaller side keeps the round compass inside a non-square view, centred in it.
        float size = Math.min(w, h);
        cx = w / 2f;
        cy = h / 2f;

        bgRadius         = BG_RADIUS_RATIO       * size;
        arcCenterRadius  = ARC_CENTER_RATIO      * size;
        arcWidth         = ARC_WIDTH_RATIO       * size;
        dotOrbitRadius   = DOT_ORBIT_RATIO       * size;
        dotRadius        = DOT_RADIUS_RATIO      * size;
        labelRadius      = LABEL_RADIUS_RATIO    * size;

        labelPaint.setTextSize(LABEL_SIZE_RATIO * size);
        arcPaint.setStrokeWidth(arcWidth);
        spokePaint.setStrokeWidth(size * 0.005f);

        for (int i = 0; i < 16; i++) {
            // Canvas angles run clockwise from the positive x axis, so subtracting 90 puts index 0
            // at the top; i = 4 gives 0 degrees, placing east right of centre.
            double rad = Math.toRadians(i * 22.5f - 90.0);
            dotCenters[i][0] = cx + dotOrbitRadius * (float) Math.cos(rad);
            dotCenters[i][1] = cy + dotOrbitRadius * (float) Math.sin(rad);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bgPaint.setColor(bgCircleColor);
        canvas.drawCircle(cx, cy, bgRadius, bgPaint);
        drawSpokes(canvas);
        drawArcs(canvas);
        drawDots(canvas);
        drawLabels(canvas);
    }

    private void drawSpokes(Canvas canvas) {
        float spokeGap       = 1f;
        // Spokes stop 1 px short of the arcs' inner edge; for 400 px that is 154 - 3.8 - 1 = 149.2
        // px from centre.
        float outerEdge      = arcCenterRadius - arcWidth / 2f - spokeGap;

        for (int i = 0; i < 16; i++) {
            // Offsetting by half a step, 11.25 degrees, puts each spoke on the border between two
            // neighbouring directions.
            double rad = Math.toRadians(i * 22.5f - 90.0 + 22.5f / 2.0);
            float innerX = cx + (float) Math.cos(rad) * spokeGap;
            float innerY = cy + (float) Math.sin(rad) * spokeGap;
            float outerX = cx + (float) Math.cos(rad) * outerEdge;
            float outerY = cy + (float) Math.sin(rad) * outerEdge;
            canvas.drawLine(innerX, innerY, outerX, outerY, spokePaint);
        }
    }

    private void drawArcs(Canvas canvas) {
        // drawArc takes the bounding square of the circle of radius arcCenterRadius; the stroke
        // straddles that circle by half its width.
        RectF arcRect = new RectF(
                cx - arcCenterRadius, cy - arcCenterRadius,
                cx + arcCenterRadius, cy + arcCenterRadius);

        for (int i = 0; i < 16; i++) {
            // Each arc starts 11.25 degrees before its dot and sweeps 22.5, so the 16 arcs tile
            // the ring with no gaps; i = 0 spans -101.25 to -78.75.
            float startAngle = i * 22.5f - 90f - 11.25f;
            arcPaint.setColor(selectedDirections.contains(i) ? getAccentColor() : unselectedArc);
            canvas.drawArc(arcRect, startAngle, 22.5f, false, arcPaint);
        }
    }

    private void drawDots(Canvas canvas) {
        for (int i = 0; i < 16; i++) {
            dotPaint.setColor(selectedDirections.contains(i) ? getAccentColor() : unselectedDot);
            canvas.drawCircle(dotCenters[i][0], dotCenters[i][1], dotRadius, dotPaint);
        }
    }

    private void drawLabels(Canvas canvas) {
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        // Ascent is negative and descent positive, so this shifts the baseline down far enough to
        // centre the glyphs vertically on the label point.
        float textOffset = -(fm.ascent + fm.descent) / 2f;

        for (int i = 0; i < CARDINAL_INDICES.length; i++) {
            double rad = Math.toRadians(CARDINAL_INDICES[i] * 22.5f - 90.0);
            float lx = cx + labelRadius * (float) Math.cos(rad);
            float ly = cy + labelRadius * (float) Math.sin(rad);
            canvas.drawText(CARDINAL_LABELS[i], lx, ly + textOffset, labelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event toggles, so one tap changes a direction once.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float tx = event.getX();
            float ty = event.getY();
            // The hit zone is a fixed 20 px beyond the scaled dot radius; where zones of
            // neighbouring dots overlap, the lower index is tested first and wins.
            float touchRadius = dotRadius + 20f;
            for (int i = 0; i < 16; i++) {
                float dx = tx - dotCenters[i][0];
                float dy = ty - dotCenters[i][1];
                if (dx * dx + dy * dy <= touchRadius * touchRadius) {
                    if (selectedDirections.contains(i)) {
                        selectedDirections.remove(i);
                    } else {
                        selectedDirections.add(i);
                    }
                    invalidate();
                    if (listener != null) {
                        // The listener receives a copy, so editing it does not change the view's
                        // selection.
                        listener.onDirectionChanged(getSelectedDirections());
                    }
                    // A hit consumes the event; touches that hit no dot fall through to the
                    // default View handling.
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
