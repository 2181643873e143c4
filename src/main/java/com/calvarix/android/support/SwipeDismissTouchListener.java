/*
 * Attach this as the view's OnTouchListener. ACTION_DOWN creates a VelocityTracker only when
 * canDismiss allows it, and the later cases do nothing without one. ACTION_MOVE moves and fades
 * the view. ACTION_UP or ACTION_CANCEL decides the outcome, then reset clears the gesture state
 * for the next touch.
 */
package com.calvarix.android.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped sideways off the screen. The view follows the finger and fades; released
 * past half its width, or flung fast enough, it slides out and the callbacks are told, otherwise
 * it slides back. After a dismissal the view is put back in place, so the owner decides whether it
 * stays shown.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * Asked before a swipe may start and told once the view has slid out.
     */
    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    /**
     * The current horizontal drag distance, kept so each new event can be shifted by it while the
     * view is moved.
     */
    private float translationX;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        this.slop = configuration.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a quick flick counts as a fling; a system
        // minimum of 50 px/s gives 800 px/s.
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view has moved by translationX, so its local event coordinates are shifted back by
        // that amount.
        event.offsetLocation(translationX, 0);
        // Kept at least 1 so the fade and half-width tests never divide by zero before layout.
        int width = Math.max(view.getWidth(), 1);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Returns false so the view and its click handling still get the touch.
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // A swipe starts once horizontal travel passes the slop and vertical travel stays
                // under half of it. With slop 8 and deltaX 20, deltaY 9 starts it, but 10 does
                // not.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // The slop is subtracted from the offset so the view does not jump when the
                    // swipe starts. With deltaX 20 and slop 8, the view moves 12 px.
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    // Stops a scrolling parent from taking over the gesture.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    translationX = deltaX;
                    view.setTranslationX(deltaX - swipingSlop);
                    // The view fades fully at half its width. With width 400 and deltaX 100, alpha
                    // is 0.5, and from 200 px on it is 0.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Dragging past half the width always dismisses. Otherwise a fling within the
                // velocity range that is mostly horizontal may dismiss.
                if (Math.abs(deltaX) > width / 2f && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // A fling back toward the start, against the drag direction, does not dismiss.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    view.animate()
                            .translationX(dismissRight ? width : -width)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The view's animator is shared, so the listener is removed
                                    // first, or a later animation would fire onDismiss again.
                                    view.animate().setListener(null);
                                    callbacks.onDismiss(view, token);
                                    // The view is restored only after the callback, so the owner
                                    // decides whether it stays shown.
                                    view.setTranslationX(0);
                                    view.setAlpha(1f);
                                }
                            });
                } else if (swiping) {
                    view.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationTime)
                            .setListener(null);
                }
                // Runs while the animation is still going; the animation needs none of the cleared
                // fields.
                reset();
                // The up event is consumed only when it dismisses.
                return dismiss;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // A cancelled gesture always slides the view back.
                view.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationTime)
                        .setListener(null);
                reset();
                break;
            }
        }
        return false;
    }

    /**
     * swipingSlop is not cleared because it is set again whenever a swipe starts.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        translationX = 0;
        downX = 0;
        downY = 0;
        swiping = false;
    }
}
