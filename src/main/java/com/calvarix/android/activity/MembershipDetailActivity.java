/*
 * Shows one membership's title and HTML description, both taken from the launching intent, on a
 * black screen with the shared toolbar. The toolbar container is pushed below the status bar by an
 * insets listener, and its hamburger button is restyled as a back chevron that finishes the
 * activity. The title becomes a bold, centered TextView handed to the toolbar helper as its center
 * view, with the logo card hidden.
 */
package com.calvarix.android.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calvarix.android.R;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

public class MembershipDetailActivity extends AppCompatActivity
{

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.membership_detail);

        if ( getSupportActionBar() != null )
            getSupportActionBar().hide();

        // Black status bar
        getWindow().setStatusBarColor(Color.BLACK);

        // Setup toolbar with CalvaRix style
        View toolbarContainer = this.findViewById(R.id.toolbar_container);
        // Each time insets are dispatched, the container's top margin is set to the status bar
        // height. The insets are returned unconsumed so child views still receive them. The cast
        // assumes the container's layout params are MarginLayoutParams.
        ViewCompat.setOnApplyWindowInsetsListener(toolbarContainer, (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = statusBarHeight;
            v.setLayoutParams(params);
            return insets;
        });

        CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(this, toolbarContainer);

        // Customize hamburger button for back navigation
        ImageButton hamburgerView = toolbarContainer.findViewById(R.id.toolbar_hamburger);

        hamburgerView.setImageResource(R.drawable.chevron_left);
        hamburgerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // These padding values are raw pixels, not dp, so the icon inset shrinks visually on
        // denser screens.
        hamburgerView.setPadding(4, 4, 4, 4);
        hamburgerView.setColorFilter(ContextCompat.getColor(this, R.color.brand_accent_color));
        // Swapping only the click listener through the helper keeps the rest of the toolbar
        // behaviour while making the button act as back.
        toolbarHelper.setHamburgerClickListener(v -> finish());

        // Hide logo card for this activity
        View logoCard = toolbarContainer.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) {
            logoCard.setVisibility(View.GONE);
        }

        // Get title and description from intent
        String title = getIntent().getStringExtra("title");
        String description = getIntent().getStringExtra("description");

        // Set toolbar title
        TextView headerTextView = new TextView(this);
        headerTextView.setTextColor(ContextCompat.getColor(this, R.color.brand_accent_color));
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        headerTextView.setTypeface(null, Typeface.BOLD);
        headerTextView.setSingleLine(true);
        headerTextView.setGravity(Gravity.CENTER);
        // A missing title extra gives an empty header rather than the text null.
        headerTextView.setText(title != null ? title : "");
        toolbarHelper.setCenterView(headerTextView);

        // Display description in the layout
        mTextView = (TextView) this.findViewById(R.id.textViewMembershipDetail);
        // The description is parsed as HTML, so markup such as line breaks and bold tags is
        // rendered instead of shown as text.
        mTextView.setText(Html.fromHtml(description));
    }
}
