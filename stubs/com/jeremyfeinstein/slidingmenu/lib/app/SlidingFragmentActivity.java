// Stand-in for the SlidingMenu library's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu),
// which no registry serves: an AppCompat activity whose content sits above a sliding side menu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * An AppCompat activity with a {@link SlidingMenu}. The view given to
 * {@link #setBehindContentView(int)} becomes the menu; the activity's content view slides above
 * it. The menu is put into the window as soon as both views exist, so fragments can be added to
 * containers inside the menu during onCreate.
 */
public class SlidingFragmentActivity extends AppCompatActivity {
    private SlidingMenu slidingMenu;
    private boolean attached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        attachMenu();
    }

    /** Inflates the layout and puts it behind the content as the menu. */
    public void setBehindContentView(int layoutResID) {
        View menu = getLayoutInflater().inflate(layoutResID, null);
        slidingMenu.setMenu(menu);
        attachMenu();
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void toggle() {
        slidingMenu.toggle();
    }

    /** Moves the current content into the sliding menu and the menu into the content frame. */
    private void attachMenu() {
        if (attached) {
            return;
        }
        ViewGroup contentParent = findViewById(android.R.id.content);
        if (contentParent == null || contentParent.getChildCount() == 0) {
            return;
        }
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        slidingMenu.setContent(content);
        contentParent.addView(slidingMenu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        attached = true;
    }
}
