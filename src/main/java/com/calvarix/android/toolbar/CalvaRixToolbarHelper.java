package com.calvarix.android.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calvarix.android.R;

/**
 * Wraps an inflated toolbar layout. The root must contain toolbar_hamburger, toolbar_logo,
 * toolbar_center and toolbar_right; a missing hamburger fails in the constructor when the tint is
 * set.
 */
public class CalvaRixToolbarHelper {

    private final Context context;
    private final View toolbarRoot;
    private final ImageButton hamburger;
    private final ImageView logo;
    private final FrameLayout centerSlot;
    private final FrameLayout rightSlot;

    public CalvaRixToolbarHelper(Context context, View toolbarRoot) {
        this.context = context;
        this.toolbarRoot = toolbarRoot;

        hamburger = toolbarRoot.findViewById(R.id.toolbar_hamburger);
        logo = toolbarRoot.findViewById(R.id.toolbar_logo);
        centerSlot = toolbarRoot.findViewById(R.id.toolbar_center);
        rightSlot = toolbarRoot.findViewById(R.id.toolbar_right);

        // Tint the navigation icon.
        hamburger.setImageTintList(
                ColorStateList.valueOf(context.getResources().getColor(R.color.OnboardingButtonColor)));

        // Runs once, from the constructor only.
        applyEdgeToEdgeInsets();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Total height occupied by the toolbar: top margin (inset) + toolbar height.
     */
    public int getTotalHeight() {
        int topMargin = 0;
        if (toolbarRoot.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            topMargin = ((ViewGroup.MarginLayoutParams) toolbarRoot.getLayoutParams()).topMargin;
        }
        // getHeight() is 0 before the first layout, so until then only the margin is counted.
        return topMargin + toolbarRoot.getHeight();
    }

    // ── Edge-to-edge status bar inset handling ──────────────────────

    /**
     * Sets the toolbar root's top margin to the status bar height
     * so that icons don't get clipped behind the notch/status bar.
     *
     * Only active when the toolbar's parent is RelativeLayout.
     * Uses three strategies: root window insets → decor view insets → deferred layout listener.
     */
    private void applyEdgeToEdgeInsets() {
        if (!(toolbarRoot.getParent() instanceof RelativeLayout))
            return;

        // Strategy 1: root insets immediately
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(toolbarRoot);
        // 0 means "not known yet". A genuine 0 inset also falls through to the deferred listener.
        int topInset = 0;
        if (rootInsets != null) {
            Insets insets = rootInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            topInset = insets.top;
        }

        // Strategy 2: root insets of the activity's decor view
        if (topInset == 0 && context instanceof Activity) {
            // Only an Activity context gets this fallback; any other Context skips it.
            WindowInsetsCompat decorInsets = ViewCompat.getRootWindowInsets(
                    ((Activity) context).getWindow().getDecorView());
            if (decorInsets != null) {
                Insets insets = decorInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                topInset = insets.top;
            }
        }

        if (topInset > 0) {
            if (toolbarRoot.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) toolbarRoot.getLayoutParams();
                lp.topMargin = topInset;
                // setLayoutParams requests a new layout so the margin takes effect.
                toolbarRoot.setLayoutParams(lp);
            }
        } else {
            // Strategy 3: insets not yet available — listen for first layout
            toolbarRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(v);
                    if (insets != null) {
                        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                            // The margin is reassigned only when it differs, so no extra layout
                            // request is made from inside the layout callback.
                            if (lp.topMargin != statusInsets.top) {
                                lp.topMargin = statusInsets.top;
                                v.setLayoutParams(lp);
                            }
                        }
                    }
                    // The listener is removed after its first call even if no insets were
                    // available, so the margin is set at most once this way.
                    v.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    // ── Hamburger ───────────────────────────────────────────────────

    public void setHamburgerClickListener(View.OnClickListener listener) {
        hamburger.setOnClickListener(listener);
        // The left group is optional. When present it shares the listener, so taps anywhere in it
        // act like taps on the hamburger.
        View leftGroup = toolbarRoot.findViewById(R.id.toolbar_left_group);
        if (leftGroup != null) {
            leftGroup.setOnClickListener(listener);
        }
    }

    // ── Slot helpers ────────────────────────────────────────────────

    /** Replace the center zone content. Clears existing views first. */
    public void setCenterView(View view) {
        // The added view must have no parent; ViewGroup.addView throws IllegalStateException
        // otherwise.
        centerSlot.removeAllViews();
        centerSlot.addView(view);
    }

    /** Replace the right zone content. Clears existing views first. */
    public void setRightView(View view) {
        rightSlot.removeAllViews();
        rightSlot.addView(view);
    }

    /** Returns the center slot FrameLayout for advanced manipulation. */
    public FrameLayout getCenterSlot() {
        // Changes made directly through the slot skip the clearing done by the setters.
        return centerSlot;
    }

    /** Returns the right slot FrameLayout for advanced manipulation. */
    public FrameLayout getRightSlot() {
        return rightSlot;
    }

    public View getToolbarRoot() {
        return toolbarRoot;
    }
}
