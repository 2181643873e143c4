package com.calvarix.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Random;

/**
 * The flow animation drawn over the map in the flow and live wind modes: particles drift with the
 * forecast wind and leave fading trails. The area forecast holds two grids over the visible map,
 * the eastward (u) and the northward (v) wind components; each grid is a list of rows from north to
 * south, each row a list of values from west to east. The view takes no touches, so the map under
 * it still moves.
 */
public class FlowVizOverlayView extends View {

    private static final int PARTICLE_COUNT = 700;
    private static final int MAX_AGE = 60;
    private static final long FRAME_DELAY_MS = 40;
    /**
     * Pixels moved per frame for one unit of wind speed.
     */
    private static final float SPEED_SCALE = 0.15f;
    /**
     * Share of the trail brightness kept from one frame to the next.
     */
    private static final int TRAIL_ALPHA = 230;

    private final Random random = new Random();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fadePaint = new Paint();
    private final float[] particleX = new float[PARTICLE_COUNT];
    private final float[] particleY = new float[PARTICLE_COUNT];
    private final int[] particleAge = new int[PARTICLE_COUNT];

    private double[][] gridU;
    private double[][] gridV;
    private Bitmap trails;
    private Canvas trailsCanvas;
    private boolean running = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running || gridU == null) {
                return;
            }
            step();
            invalidate();
            postDelayed(this, FRAME_DELAY_MS);
        }
    };

    public FlowVizOverlayView(Context context) {
        super(context);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2f * context.getResources().getDisplayMetrics().density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        fadePaint.setColor(Color.argb(TRAIL_ALPHA, 0, 0, 0));
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Makes the view fill its parent, the map's wrapper layout.
     */
    public void setLayout() {
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes a new area forecast and starts the animation on it. Missing values count as calm.
     */
    public void processAreaForecast(List<List<List<Double>>> areaForecast) {
        if (areaForecast == null || areaForecast.size() < 2 || areaForecast.get(0).isEmpty()
                || areaForecast.get(0).get(0).isEmpty()) {
            clear();
            return;
        }
        gridU = toGrid(areaForecast.get(0));
        gridV = toGrid(areaForecast.get(1));
        clearTrails();
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            respawn(i);
        }
        resume();
    }

    private static double[][] toGrid(List<List<Double>> rows) {
        double[][] grid = new double[rows.size()][];
        for (int r = 0; r < rows.size(); r++) {
            List<Double> row = rows.get(r);
            grid[r] = new double[row.size()];
            for (int c = 0; c < row.size(); c++) {
                Double value = row.get(c);
                grid[r][c] = value != null ? value : 0;
            }
        }
        return grid;
    }

    /**
     * Removes the animation, for example when the camera starts moving and the forecast no longer
     * matches the map.
     */
    public void clear() {
        pause();
        gridU = null;
        gridV = null;
        clearTrails();
        invalidate();
    }

    public void pause() {
        running = false;
        removeCallbacks(frame);
    }

    /**
     * Plays on if there is a forecast to show.
     */
    public void resume() {
        if (running || gridU == null) {
            return;
        }
        running = true;
        postDelayed(frame, FRAME_DELAY_MS);
    }

    private void step() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        if (trails == null || trails.getWidth() != width || trails.getHeight() != height) {
            trails = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            trailsCanvas = new Canvas(trails);
        }
        trailsCanvas.drawRect(0, 0, width, height, fadePaint);

        for (int i = 0; i < PARTICLE_COUNT; i++) {
            float x = particleX[i] * width;
            float y = particleY[i] * height;
            double u = valueAt(gridU, particleX[i], particleY[i]);
            double v = valueAt(gridV, particleX[i], particleY[i]);
            // Screen y grows southward, so a northward wind moves a particle up.
            float dx = (float) (u * SPEED_SCALE);
            float dy = (float) (-v * SPEED_SCALE);
            float newX = x + dx;
            float newY = y + dy;
            trailsCanvas.drawLine(x, y, newX, newY, linePaint);

            particleX[i] = newX / width;
            particleY[i] = newY / height;
            particleAge[i]++;
            if (particleAge[i] > MAX_AGE || (u == 0 && v == 0)
                    || particleX[i] < 0 || particleX[i] >= 1 || particleY[i] < 0 || particleY[i] >= 1) {
                respawn(i);
            }
        }
    }

    /**
     * The value of the grid cell under the point, given as fractions of the view's width and
     * height.
     */
    private static double valueAt(double[][] grid, float x, float y) {
        if (grid.length == 0) {
            return 0;
        }
        int row = Math.max(0, Math.min(grid.length - 1, (int) (y * grid.length)));
        if (grid[row].length == 0) {
            return 0;
        }
        int column = Math.max(0, Math.min(grid[row].length - 1, (int) (x * grid[row].length)));
        return grid[row][column];
    }

    private void respawn(int i) {
        particleX[i] = random.nextFloat();
        particleY[i] = random.nextFloat();
        particleAge[i] = random.nextInt(MAX_AGE);
    }

    private void clearTrails() {
        if (trails != null) {
            trails.eraseColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gridU != null && trails != null) {
            canvas.drawBitmap(trails, 0, 0, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        pause();
        super.onDetachedFromWindow();
    }
}
