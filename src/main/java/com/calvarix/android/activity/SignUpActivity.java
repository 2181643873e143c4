/*
 * Lists the membership levels cached as JSON in the default shared preferences and lets the user
 * pick one. onCreate first turns the shared toolbar into a back button with a centred title, then
 * turns the stored JSON into Membership objects with Gson. It inflates one row per level into the
 * SignUpTiers layout. A missing or empty list ends the screen at once with a toast. Only the row's
 * position decides what a tap does: index 0 opens FreeSignUpActivity, and every other row shows a
 * toast.
 */
package com.calvarix.android.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.R;
import com.calvarix.android.data.Membership;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

import java.util.ArrayList;

/**
 * Membership sign-up for devices without in-app subscriptions. It lists the membership levels
 * stored from the server's product list. The free level opens the free account form; paid levels
 * can only be bought through in-app billing, so here they only say they are not available.
 */
public class SignUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);

        // The activity's own action bar is hidden because the toolbar container inflated from the
        // layout draws the top bar instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        View toolbarContainer = findViewById(R.id.toolbar_container);
        CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(this, toolbarContainer);
        // The toolbar's hamburger button is reskinned as a back chevron, and the listener set
        // through the helper just finishes the activity.
        ImageButton backBtn = toolbarContainer.findViewById(R.id.toolbar_hamburger);
        backBtn.setImageResource(R.drawable.chevron_left);
        backBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backBtn.setPadding(4, 4, 4, 4);
        backBtn.setColorFilter(ContextCompat.getColor(this, R.color.brand_accent_color));
        toolbarHelper.setHamburgerClickListener(v -> finish());
        // The logo card is hidden so the centred title takes its place; the null check lets the
        // toolbar layout work without a logo card.
        View logoCard = toolbarContainer.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) logoCard.setVisibility(View.GONE);

        TextView titleView = new TextView(this);
        titleView.setTextColor(ContextCompat.getColor(this, R.color.brand_accent_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.SignUp);
        toolbarHelper.setCenterView(titleView);

        // The same cached list the in-app purchase screen reads; the first level is Free.
        ArrayList<Membership> memberships = null;
        String json = PreferenceManager.getDefaultSharedPreferences(this).getString("membershipsArrayList", null);
        // A missing key gives null here, and a parse that yields null is caught too, because both
        // paths reach the null check below.
        if (json != null) {
            memberships = new Gson().fromJson(json, new TypeToken<ArrayList<Membership>>(){}.getType());
        }
        if (memberships == null || memberships.isEmpty()) {
            Toast.makeText(this, R.string.not_available_now, Toast.LENGTH_LONG).show();
            // The return matters: without it, the loop below would run on a null or empty list
            // after finish() was requested.
            finish();
            return;
        }

        LinearLayout tiers = findViewById(R.id.SignUpTiers);
        for (int i = 0; i < memberships.size(); i++) {
            // The flag is computed before the lambda so the click listener can capture it. With
            // three stored levels, row 0 opens the free form and rows 1 and 2 only toast.
            final boolean free = i == 0;
            Membership membership = memberships.get(i);
            // The row is inflated against tiers without attaching it, so the row XML's layout
            // params apply; addView at the end of the loop attaches it.
            View row = LayoutInflater.from(this).inflate(R.layout.sign_up_tier_row, tiers, false);
            ((TextView) row.findViewById(R.id.SignUpTierName)).setText(membership.getName());
            TextView bullets = row.findViewById(R.id.SignUpTierBenefits);
            if (membership.getBullet_points() != null && !membership.getBullet_points().isEmpty()) {
                // join only puts the separator between items, so the first bullet is added
                // separately: ["A", "B"] becomes "• A\n• B".
                bullets.setText("\u2022 " + TextUtils.join("\n\u2022 ", membership.getBullet_points()));
            } else {
                // A level with no bullet points hides the text view so the row keeps no empty gap.
                bullets.setVisibility(View.GONE);
            }
            row.setOnClickListener(v -> {
                if (free) {
                    startActivity(new Intent(SignUpActivity.this, FreeSignUpActivity.class));
                } else {
                    Toast.makeText(SignUpActivity.this, R.string.not_available_now, Toast.LENGTH_LONG).show();
                }
            });
            tiers.addView(row);
        }
    }
}
