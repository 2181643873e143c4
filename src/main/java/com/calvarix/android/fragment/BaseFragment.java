/*
 * Common base for the app's fragments that links each fragment to its host activity and resets the
 * shared toolbar. onAttach keeps the activity as a fragment loader and left-menu listener when it
 * implements those interfaces, and the four loader methods forward to it. onCreateView hides every
 * toolbar control so each subclass turns on only what it needs after calling super.
 * showProgressBar and hideProgressBar swap the refresh button for the progress bar and back,
 * sharing the saved refresh visibility between them.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calvarix.android.activity.BaseFragmentActivity;
import com.calvarix.android.activity.FeatureTourActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ILeftMenuCallListener;

public class BaseFragment extends Fragment implements IFragmentLoader {
    /**
     * Toolbar views of the host activity, set in onCreateView; stays null when the host is not one
     * of the three known activity types.
     */
    protected BaseFragmentActivity.ActionBarHolder actionBarHolder;
    protected IFragmentLoader fragmentLoader;

    protected ILeftMenuCallListener leftMenuCallListener;
    /**
     * Refresh button visibility saved by showProgressBar for hideProgressBar to restore; before
     * the first show it is 0, which is View.VISIBLE.
     */
    private int refreshLastVisibilityState;

    /**
     * Subclasses return false to leave the toolbar as it is; onCreateView then skips all toolbar
     * changes.
     */
    public boolean shouldInflateToolbar() {
        return true;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // Both casts are optional; when the activity lacks an interface the field stays null and
        // the matching calls do nothing.
        if (activity instanceof IFragmentLoader) {
            fragmentLoader = (IFragmentLoader) activity;
        }

        if (activity instanceof ILeftMenuCallListener) {
            leftMenuCallListener = (ILeftMenuCallListener) activity;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        if (!shouldInflateToolbar())
            return super.onCreateView(inflater, container, savedInstanceState);

        // Each of the three activity types exposes its own getActionBarHolder, so the holder is
        // fetched through a cast to whichever one hosts this fragment.
        if ((getActivity() != null && getActivity() instanceof StartActivity) ||
                getActivity() instanceof BaseFragmentActivity || getActivity() instanceof FeatureTourActivity) {

            if (getActivity() instanceof StartActivity)
                actionBarHolder = ((StartActivity) getActivity()).getActionBarHolder();
            else if (getActivity() instanceof FeatureTourActivity)
                actionBarHolder = ((FeatureTourActivity) getActivity()).getActionBarHolder();
            else
                actionBarHolder = ((BaseFragmentActivity) getActivity()).getActionBarHolder();

            // Hides all eleven toolbar items so visibility left by the previous fragment does not
            // carry over.
            if (actionBarHolder != null) {
                actionBarHolder.title.setVisibility(View.GONE);
                actionBarHolder.progressBar.setVisibility(View.GONE);
                actionBarHolder.refresh.setVisibility(View.GONE);
                actionBarHolder.quickAction.setVisibility(View.GONE);
                actionBarHolder.searchBar.setVisibility(View.GONE);
                actionBarHolder.headerIcon.setVisibility(View.GONE);
                actionBarHolder.btnSearch.setVisibility(View.GONE);
                actionBarHolder.btnLocation.setVisibility(View.GONE);
                actionBarHolder.btnStar.setVisibility(View.GONE);
                actionBarHolder.btnReport.setVisibility(View.GONE);
                actionBarHolder.btnSettings.setVisibility(View.GONE);
            }
        }
        // With no content layout id given to the Fragment constructor this returns null, so
        // subclasses such as CollectEmailFragment inflate and return their own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * May be called off the main thread: the work is posted with runOnUiThread, and isAdded guards
     * against a null activity once the fragment is detached.
     */
    public void showProgressBar() {
        if (!isAdded()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionBarHolder == null) return;
                actionBarHolder.progressBar.setVisibility(View.VISIBLE);
                // The visibility is read before hiding so hide can restore it; two shows in a row
                // save GONE, and the refresh button then stays hidden after hide.
                refreshLastVisibilityState = actionBarHolder.refresh.getVisibility();
                actionBarHolder.refresh.setVisibility(View.GONE);
            }
        });
    }

    public void hideProgressBar() {
        if (!isAdded()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionBarHolder == null) return;
                actionBarHolder.progressBar.setVisibility(View.GONE);
                // Restores whatever show saved; called without a prior show it sets VISIBLE, the
                // field's default of 0.
                actionBarHolder.refresh.setVisibility(refreshLastVisibilityState);
            }
        });
    }

    /**
     * Navigation calls are forwarded to the host activity and silently ignored when it does not
     * implement IFragmentLoader.
     */
    @Override
    public void addFragment(Fragment fragment) {
        if (fragmentLoader != null) {
            fragmentLoader.addFragment(fragment);
        }
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        if (fragmentLoader != null) {
            fragmentLoader.replaceFragment(fragment);
        }
    }

    @Override
    public void replaceFragmentNoBackstack(Fragment fragment) {
        if (fragmentLoader != null) {
            fragmentLoader.replaceFragmentNoBackstack(fragment);
        }
    }

    @Override
    public void replaceFavouriteFragment(Fragment fragment) {
        if (fragmentLoader != null) {
            fragmentLoader.replaceFavouriteFragment(fragment);
        }
    }

    /**
     * Makes a bitmap background tile in both directions; other drawable types and a missing
     * background are left alone.
     */
    protected static void fixBackgroundRepeat(View view) {
        Drawable bg = view.getBackground();
        if (bg != null) {
            if (bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                // mutate gives this view its own drawable state, so the tile mode does not change
                // other views sharing the same resource.
                bmp.mutate();
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }
}
