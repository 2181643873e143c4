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
 * forecast wind and leave fading trails. The area forecast covers the visible map as a grid, rows
 * from north to south and columns from west to east; each cell holds the wind speed and the
 * direction the wind comes from, in degrees. The view takes no touches, so the map under it still
 * moves.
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

    private double[][] gridSpeed;
    private double[][] gridDirection;
    private Bitmap trails;
    private Canvas trailsCanvas;
    private boolean running = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running || gridSpeed == null) {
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
     * Takes a new area forecast and starts the animation on it. Cells with fewer than two values
     * count as calm.
     */
    public void processAreaForecast(List<List<List<Double>>> areaForecast) {
        if (areaForecast == null || areaForecast.isEmpty() || areaForecast.get(0).isEmpty()) {
            clear();
            return;
        }
        int rows = areaForecast.size();
        int columns = areaForecast.get(0).size();
        double[][] speed = new double[rows][columns];
        double[][] direction = new double[rows][columns];
        for (int r = 0; r < rows; r++) {
            List<List<Double>> row = areaForecast.get(r);
            for (int c = 0; c < columns && c < row.size(); c++) {
                List<Double> cell = row.get(c);
                if (cell != null && cell.size() >= 2 && cell.get(0) != null && cell.get(1) != null) {
                    speed[r][c] = cell.get(0);
                    direction[r][c] = cell.get(1);
                }
            }
        }
        gridSpeed = speed;
        gridDirection = direction;
        clearTrails();
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            respawn(i);
        }
        resume();
    }

    /**
     * Removes the animation, for example when the camera starts moving and the forecast no longer
     * matches the map.
     */
    public void clear() {
        pause();
        gridSpeed = null;
        gridDirection = null;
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
        if (running || gridSpeed == null) {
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
            int row = Math.min(gridSpeed.length - 1, (int) (particleY[i] * gridSpeed.length));
            int column = Math.min(gridSpeed[row].length - 1, (int) (particleX[i] * gridSpeed[row].length));
            double speed = gridSpeed[row][column];
            // The wind blows towards the opposite of where it comes from; screen y grows southward.
            double radians = Math.toRadians(gridDirection[row][column]);
            float dx = (float) (-Math.sin(radians) * speed * SPEED_SCALE);
            float dy = (float) (Math.cos(radians) * speed * SPEED_SCALE);
            float newX = x + dx;
            float newY = y + dy;
            trailsCanvas.drawLine(x, y, newX, newY, linePaint);

            particleX[i] = newX / width;
            particleY[i] = newY / height;
            particleAge[i]++;
            if (particleAge[i] > MAX_AGE || speed == 0
                    || particleX[i] < 0 || particleX[i] >= 1 || particleY[i] < 0 || particleY[i] >= 1) {
                respawn(i);
            }
        }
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
        if (gridSpeed != null && trails != null) {
            canvas.drawBitmap(trails, 0, 0, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        pause();
        super.onDetachedFromWindow();
    }
}
