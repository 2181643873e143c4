/*
 * Installs R.layout.action_bar as the custom view of the support action bar when the theme
 * supplies one, and gathers that bar's child views into one ActionBarHolder that fragments fetch
 * through getActionBarHolder(). The holder is built inside onCreate right after super.onCreate, so
 * it is null before then and stays null when there is no action bar; callers have to check for
 * null. The search field, filler view and header icon start hidden, and the other items keep the
 * visibility the layout gives them.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.calvarix.android.R;

/**
 * Base for activities that host app fragments under the shared custom action bar
 * (R.layout.action_bar). The fragments reach the action bar items through getActionBarHolder().
 */
public class BaseFragmentActivity extends AppCompatActivity {

    /**
     * References to the views of the custom action bar.
     */
    public static class ActionBarHolder {
        /**
         * The inflated custom view itself; views without a field here can still be found through
         * it.
         */
        public View actionBarView;
        public ImageButton btnMenu;
        public ImageButton refresh;
        public ImageButton quickAction;
        public ImageButton btnSearch;
        public ImageButton btnLocation;
        public ImageButton btnStar;
        public ImageButton btnReport;
        public ImageButton btnSettings;
        public EditText searchBar;
        public TextView title;
        public TextView btnRightText;
        public TextView btnLeftText;
        public ProgressBar progressBar;
        public AppCompatImageView headerLogo;
        public CardView headerIcon;
        public View fillerView;
    }

    /**
     * Set only by initActionBar, so it stays null until onCreate runs and for themes where
     * getSupportActionBar() returns null.
     */
    protected ActionBarHolder actionBarHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an action bar in the theme there is no holder, and fragments leave the bar alone.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            // setDisplayOptions with DISPLAY_SHOW_CUSTOM alone replaces every display flag, so the
            // standard title and home area are hidden and only the custom view is shown.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // getCustomView() on the next line returns the view inflated here, and every lookup in
            // initActionBar runs against it.
            actionBar.setCustomView(R.layout.action_bar);
            initActionBar(actionBar.getCustomView());
        }
    }

    /**
     * Each findViewById searches only the custom bar's view tree, not the activity content, so
     * views with the same ids in a fragment layout are not picked up.
     */
    private void initActionBar(View view) {
        actionBarHolder = new ActionBarHolder();
        actionBarHolder.actionBarView = view;
        actionBarHolder.btnMenu = (ImageButton) view.findViewById(R.id.btnMenu);
        actionBarHolder.searchBar = (EditText) view.findViewById(R.id.menuEditText);
        actionBarHolder.title = (TextView) view.findViewById(R.id.title);
        actionBarHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        actionBarHolder.refresh = (ImageButton) view.findViewById(R.id.btnRefres);
        actionBarHolder.quickAction = (ImageButton) view.findViewById(R.id.btnQuickAction);
        actionBarHolder.btnRightText = (TextView) view.findViewById(R.id.btnRightText);
        actionBarHolder.btnLeftText = (TextView) view.findViewById(R.id.btnLeftText);
        actionBarHolder.headerLogo = (AppCompatImageView) view.findViewById(R.id.ic_header_logo);
        actionBarHolder.headerIcon = (CardView) view.findViewById(R.id.icon_card_view);
        actionBarHolder.fillerView = view.findViewById(R.id.filler);
        actionBarHolder.btnSearch = (ImageButton) view.findViewById(R.id.btnSearch);
        actionBarHolder.btnLocation = (ImageButton) view.findViewById(R.id.btnLocation);
        actionBarHolder.btnStar = (ImageButton) view.findViewById(R.id.btnStar);
        actionBarHolder.btnReport = (ImageButton) view.findViewById(R.id.btnReport);
        actionBarHolder.btnSettings = (ImageButton) view.findViewById(R.id.btnSettings);

        // These three start hidden; a fragment that needs the search field, filler or header icon
        // has to make it visible through the holder.
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);
    }

    /**
     * Returns the one holder built in onCreate on every call, or null before onCreate and when the
     * theme has no action bar.
     */
    public ActionBarHolder getActionBarHolder() {
        return actionBarHolder;
    }
}
