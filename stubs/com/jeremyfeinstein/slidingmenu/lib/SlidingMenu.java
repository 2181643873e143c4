// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
// serves: a small working side menu holding only the members the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame holding a menu view behind the content view. Opening the menu slides the content
 * aside so that only {@code behindOffset} pixels of it stay visible; the menu fades in as it
 * opens. Swipes open and close it as the touch modes allow.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    /**
     * Every slide takes this fixed time, whereas the library's scroller derives the duration from
     * the distance left and the swipe speed.
     */
    private static final int ANIMATION_MS = 250;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final Paint shadowPaint = new Paint();
    private final int touchSlop;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private int marginThreshold;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree = 0.33f;
    private boolean menuShowing;

    // swipe state
    private boolean dragging;
    private boolean tracking;
    private float downX;
    private float downY;
    private float startOpen;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginThreshold = (int) (48 * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
        applyOpenFraction(0f);
    }

    /** Puts the menu view behind the content. */
    public void setMenu(View view) {
        behind.removeAllViews();
        // The menu view fills the whole width, and the content sliding aside uncovers part of it;
        // the library lays the menu out at the full width less the behind offset.
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Puts the content view above the menu. */
    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        }
        this.mode = mode;
        applyOpenFraction(menuShowing ? 1f : 0f);
    }

    public void setTouchModeAbove(int touchMode) {
        checkTouchMode(touchMode);
        touchModeAbove = touchMode;
    }

    public void setTouchModeBehind(int touchMode) {
        checkTouchMode(touchMode);
        touchModeBehind = touchMode;
    }

    public void setTouchmodeMarginThreshold(int pixels) {
        marginThreshold = pixels;
    }

    public void setShadowWidth(int pixels) {
        shadowWidth = pixels;
        invalidate();
    }

    /** Sets how many pixels of the content stay visible while the menu is open. */
    public void setBehindOffset(int pixels) {
        behindOffset = pixels;
        applyOpenFraction(menuShowing ? 1f : 0f);
    }

    public void setFadeDegree(float degree) {
        if (degree < 0f || degree > 1f) {
            throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
        }
        fadeDegree = degree;
        applyOpenFraction(menuShowing ? 1f : 0f);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        slideTo(true);
    }

    public void showContent() {
        slideTo(false);
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private static void checkTouchMode(int touchMode) {
        if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_FULLSCREEN && touchMode != TOUCHMODE_NONE) {
            throw new IllegalStateException("TouchMode must be set to either TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
        }
    }

    /** The menu opens from the left unless the mode is RIGHT. */
    private int direction() {
        // LEFT_RIGHT acts as LEFT here, with one menu opening from the left; the library also
        // offers a secondary menu on the right in that mode.
        return mode == RIGHT ? -1 : 1;
    }

    private int openDistance() {
        return Math.max(0, getWidth() - behindOffset);
    }

    /** How far open the menu is, from 0 (closed) to 1 (open). */
    private float openFraction() {
        int distance = openDistance();
        return distance == 0 ? (menuShowing ? 1f : 0f) : Math.abs(above.getTranslationX()) / distance;
    }

    private void applyOpenFraction(float fraction) {
        above.setTranslationX(direction() * fraction * openDistance());
        // The fade only makes the menu view translucent, whereas the library darkens the menu with
        // a black overlay that clears as it opens.
        behind.setAlpha(1f - fadeDegree * (1f - fraction));
        behind.setVisibility(fraction > 0f ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private void slideTo(boolean open) {
        menuShowing = open;
        above.animate().cancel();
        behind.setVisibility(VISIBLE);
        float target = open ? direction() * openDistance() : 0f;
        above.animate()
                .translationX(target)
                .setDuration(ANIMATION_MS)
                .setUpdateListener(animation -> applyFade())
                .withEndAction(() -> applyOpenFraction(menuShowing ? 1f : 0f))
                .start();
    }

    private void applyFade() {
        behind.setAlpha(1f - fadeDegree * (1f - openFraction()));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyOpenFraction(menuShowing ? 1f : 0f);
    }

    /** Whether a touch going down at x may start a swipe. */
    private boolean mayStartSwipe(float x) {
        if (menuShowing) {
            if (touchModeBehind == TOUCHMODE_NONE) {
                return false;
            }
            return touchModeBehind == TOUCHMODE_FULLSCREEN || isOverVisibleContent(x);
        }
        if (touchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        return direction() > 0 ? x <= marginThreshold : x >= getWidth() - marginThreshold;
    }

    private boolean isOverVisibleContent(float x) {
        float left = above.getTranslationX();
        return x >= left && x <= left + getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                tracking = mayStartSwipe(downX);
                // A tap on the strip of content left visible closes the menu.
                return menuShowing && isOverVisibleContent(downX);
            case MotionEvent.ACTION_MOVE:
                if (tracking && startsHorizontalDrag(ev)) {
                    beginDrag();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return tracking || menuShowing;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && tracking && startsHorizontalDrag(ev)) {
                    beginDrag();
                }
                if (dragging) {
                    float moved = direction() * (ev.getX() - downX);
                    float fraction = startOpen + (openDistance() == 0 ? 0 : moved / openDistance());
                    applyOpenFraction(Math.max(0f, Math.min(1f, fraction)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    // The release settles by position alone, opening when past halfway; the
                    // library also lets a fast fling decide the direction.
                    slideTo(openFraction() > 0.5f);
                } else if (menuShowing && isOverVisibleContent(ev.getX())) {
                    showContent();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    slideTo(menuShowing);
                }
                return true;
            default:
                return true;
        }
    }

    private boolean startsHorizontalDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        // Closed menus open with a swipe towards the content; open ones close the other way.
        return menuShowing ? direction() * dx < 0 : direction() * dx > 0;
    }

    private void beginDrag() {
        dragging = true;
        above.animate().cancel();
        startOpen = openFraction();
        behind.setVisibility(VISIBLE);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float offset = above.getTranslationX();
        // A shadow is drawn from the width alone as a gradient, whereas the library draws one only
        // when a shadow drawable has also been set.
        if (shadowWidth <= 0 || offset == 0f) {
            return;
        }
        // A soft shadow along the edge of the content where it meets the menu.
        float edge = offset > 0 ? offset : getWidth() + offset;
        float start = offset > 0 ? edge - shadowWidth : edge + shadowWidth;
        shadowPaint.setShader(new LinearGradient(start, 0, edge, 0, 0x00000000, 0x66000000, Shader.TileMode.CLAMP));
        canvas.drawRect(Math.min(start, edge), 0, Math.max(start, edge), getHeight(), shadowPaint);
    }
}
