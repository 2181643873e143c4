package com.calvarix.android.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calvarix.android.R;

/**
 * Base for the detail activities. It puts the app's own action bar (a title with two buttons on
 * the right, R.layout.calvarix_action_bar) in place of the standard one, and shows a progress
 * dialog while data loads.
 */
public abstract class CalvaRixActivity extends AppCompatActivity {

    protected TextView mTitle;
    protected ImageButton mBtnRight1;
    protected View mBtnRight2;

    private ProgressDialog mProgressDialog;

    abstract int getAppStateKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        View bar;
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.calvarix_action_bar);
            bar = actionBar.getCustomView();
        } else {
            // Themes without an action bar still get the views, so subclasses can use them.
            bar = getLayoutInflater().inflate(R.layout.calvarix_action_bar, null);
        }
        mTitle = (TextView) bar.findViewById(R.id.calvarix_action_bar_title);
        mBtnRight1 = (ImageButton) bar.findViewById(R.id.calvarix_action_bar_right1);
        mBtnRight2 = bar.findViewById(R.id.calvarix_action_bar_right2);
        mTitle.setText(getTitle());
    }

    /**
     * setTitle() reaches the custom title view as well. Only setTitle(), not onTitleChanged(): the
     * framework repeats the activity's label through onTitleChanged() after onCreate, which would
     * replace a title a subclass wrote into mTitle itself.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * For screens without a button left of the title: moves the title off the screen edge.
     */
    protected void setMarginToTitle() {
        ViewGroup.LayoutParams params = mTitle.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).leftMargin =
                    getResources().getDimensionPixelSize(R.dimen.action_bar_title_margin);
            mTitle.setLayoutParams(params);
        }
    }

    /**
     * May be called from any thread.
     */
    protected void showProgressDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(CalvaRixActivity.this);
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(message);
                mProgressDialog.show();
            }
        });
    }

    /**
     * May be called from any thread, also when no dialog is showing.
     */
    protected void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
