package com.calvarix.android.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.calvarix.android.R;
import com.calvarix.android.fragment.FeatureTourCompleteReportFragment;
import com.calvarix.android.fragment.FeatureTourIntroFragment;
import com.calvarix.android.fragment.FeatureTourNotificationFragment;

/**
 * Hosts the onboarding tour pages in R.id.root, starting with the intro page. Started on the first
 * run (fromSettings false) and from the settings screen (fromSettings true). The permission steps
 * ask through this activity, which moves on to the next page once the user has answered.
 */
public class FeatureTourActivity extends AppCompatActivity {

    /**
     * True while the tour exists, so other screens hold back their own pop-ups.
     */
    public static boolean isActive = false;

    private static final int LOCATION_REQUEST_CODE = 1000;
    private static final int NOTIFICATIONS_REQUEST_CODE = 1001;

    private boolean fromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_feature_tour);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        fromSettings = getIntent().getBooleanExtra("fromSettings", false);

        // On recreation the fragment manager restores the current page itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root, new FeatureTourIntroFragment())
                    .commit();
        }
    }

    /**
     * The tour has no action bar, so there is no holder for fragments to adjust.
     */
    public BaseFragmentActivity.ActionBarHolder getActionBarHolder() {
        return null;
    }

    /**
     * True when the tour was opened from the settings screen; ending it then returns there.
     */
    public boolean isFromSettings() {
        return fromSettings;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted or not, the user has answered, so the tour goes on to the next page.
        if (requestCode == LOCATION_REQUEST_CODE) {
            showNextPage(new FeatureTourNotificationFragment());
        } else if (requestCode == NOTIFICATIONS_REQUEST_CODE) {
            showNextPage(new FeatureTourCompleteReportFragment());
        }
    }

    private void showNextPage(androidx.fragment.app.Fragment page) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.root, page)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }
}
