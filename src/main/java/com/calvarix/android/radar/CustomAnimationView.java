package com.calvarix.android.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.derektrauger.library.imaging.ImageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the downloaded radar or satellite frames ("Wind Alert/<type>/0.png", "1.png", …) over the
 * map, each stretched to the view. Every frame shown moves the map's slider and date label to the
 * same index.
 */
public class CustomAnimationView extends View {

    private static final long FRAME_DELAY_MS = 500;

    private final List<Bitmap> frames = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private ImageManager imageManager;
    private int currentFrame = 0;
    private boolean playing = false;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!playing || frames.isEmpty()) {
                return;
            }
            showFrame((currentFrame + 1) % frames.size());
            handler.postDelayed(this, FRAME_DELAY_MS);
        }
    };

    public CustomAnimationView(Context context) {
        super(context);
    }

    public CustomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Decoded frames are kept in this cache, keyed by file and its time, so a frame that was not
     * downloaded again is not decoded again. May be null.
     */
    public void setImageManager(ImageManager imageManager) {
        this.imageManager = imageManager;
    }

    /**
     * Reads frames 0 to frameCount - 1 of the given type ("radar" or "satellite"). Missing or
     * unreadable files are skipped. The animation starts on the first frame, not playing.
     */
    public void loadAnimation(String type, int frameCount) {
        clearAnimationFrameMemory();
        File folder = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "Wind Alert/" + type);
        for (int i = 0; i < frameCount; i++) {
            File file = new File(folder, i + ".png");
            if (!file.exists()) {
                continue;
            }
            Bitmap bitmap = decode(file);
            if (bitmap != null) {
                frames.add(bitmap);
            }
        }
        currentFrame = 0;
        invalidate();
    }

    private Bitmap decode(File file) {
        String key = file.getAbsolutePath() + "@" + file.lastModified();
        Bitmap bitmap = imageManager != null ? imageManager.getBitmapFromCache(key) : null;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null && imageManager != null) {
                imageManager.addBitmapToCache(key, bitmap);
            }
        }
        return bitmap;
    }

    public boolean isAnimationLoaded() {
        return !frames.isEmpty();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Plays from the first frame.
     */
    public void playAnimation() {
        if (frames.isEmpty()) {
            return;
        }
        handler.removeCallbacks(nextFrame);
        playing = true;
        showFrame(0);
        handler.postDelayed(nextFrame, FRAME_DELAY_MS);
    }

    public void pauseAnimation() {
        playing = false;
        handler.removeCallbacks(nextFrame);
    }

    /**
     * Plays on from the frame shown.
     */
    public void resumeAnimation() {
        if (frames.isEmpty() || playing) {
            return;
        }
        playing = true;
        handler.postDelayed(nextFrame, FRAME_DELAY_MS);
    }

    /**
     * Shows the given frame; an index past the last frame shows the last one.
     */
    public void skipToFrame(int frame) {
        if (frames.isEmpty()) {
            return;
        }
        showFrame(Math.max(0, Math.min(frame, frames.size() - 1)));
    }

    /**
     * Stops playing and drops the frames; isAnimationLoaded is false until the next load.
     */
    public void clearAnimationFrameMemory() {
        pauseAnimation();
        frames.clear();
        currentFrame = 0;
        invalidate();
    }

    private void showFrame(int frame) {
        currentFrame = frame;
        invalidate();
        UniversalMapFragment.updateSeekBarExternal(frame);
        UniversalMapFragment.updateDateTextViewExternal(frame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frames.isEmpty() || currentFrame >= frames.size()) {
            return;
        }
        destination.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(frames.get(currentFrame), null, destination, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        pauseAnimation();
        super.onDetachedFromWindow();
    }
}
