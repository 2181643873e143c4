/*
 * Shows the membership tiers Free, Plus, Pro and Gold with yearly and monthly prices from Google
 * Play Billing, and runs the subscription purchase. onCreate binds the views and loads cached
 * memberships and features from shared preferences. It then either fetches the catalog through
 * GetMembershipTask or calls setUpOffers directly; setUpOffers connects the BillingClient, sorts
 * the subscription offers into per-tier lists, flags free-trial phases and refreshes the screen. A
 * CTA click resolves a base plan id and calls purchaseProduct, which makes sure a member id exists
 * (creating a temporary account and continuing in mHandler if needed), posts attribution ids and
 * launches the billing flow. Purchase results go through handlePurchase to
 * purchasesResponseListener, which sets doNotCancel; otherwise onDestroy asks for the current
 * account to be deleted.
 */
package com.calvarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.kochava.tracker.Tracker;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.Membership;
import com.calvarix.android.data.User;
import com.calvarix.android.fragment.CollectEmailFragment;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.networking.WfConfigApiService;
import com.calvarix.android.request.DeleteAccountRequest;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SignUpActivityIAP extends AppCompatActivity implements IAuthentificationListener {

    /**
     * Intent extra key read in onCreate. Its int value indexes the tabs as 0 Free, 1 Plus, 2 Pro,
     * 3 Gold, and a missing extra yields 1.
     */
    public static final String EXTRA_PRESELECTED_TIER = "preselected_tier_index";

    private Context context;
    /**
     * Set to true only in purchasesResponseListener after an owned subscription is found. While it
     * is false, onDestroy passes the current user to cancelFreeAccount. It is boxed, so it must be
     * assigned (as onCreate does) before onDestroy unboxes it.
     */
    private Boolean doNotCancel;
    private ProgressBar spinner;
    /**
     * Member id used to start a purchase; "-1" means there is no user. mHandler also writes it
     * after a temporary account is created, and the Retrofit callbacks read it to build the Base64
     * account id, so it must hold the final id before the call is enqueued.
     */
    private String userId;
    /**
     * Filled asynchronously by the Tracker callback in onCreate. It may still be null when a
     * purchase starts, and the purchase paths then replace it with an empty string.
     */
    private String kochavaId;
    /**
     * Static, so every instance shares it. onCreate resets it to an empty list, checkFeatures may
     * replace it with the cached list, and GetMembershipTask refills it on a background thread.
     */
    public static ArrayList<Features> featureItems;
    /**
     * Static and shared like featureItems. The tier screens assume index 0 is the Free membership
     * and, for Learn more, that list order matches the tab order.
     */
    public static ArrayList<Membership> membershipItems;
    /**
     * Member levels, as strings, collected for the feature with id "6". They are joined with
     * commas and saved to preferences by saveFeatureAvailability.
     */
    private ArrayList<String> chartsArrayList;
    /**
     * Member levels collected for the feature with id "16", saved to preferences under
     * "adsArrayList".
     */
    private ArrayList<String> adsArrayList;
    /**
     * Member levels collected for the feature with id "18", saved to preferences under
     * "sstArrayList".
     */
    private ArrayList<String> sstArrayList;
    /**
     * Chosen by a case-insensitive name match on "plus". It stays null until memberships are
     * loaded, and updateTierContent only fills bullets when it is non-null.
     */
    private Membership plusMembership;
    private Membership proMembership;
    private Membership goldMembership;
    /**
     * Offer details whose base plan id contains "plus". setUpOffers clears and refills the three
     * tier lists on each product details response, and handleCtaClick and updateTierContent search
     * them by exact base plan id.
     */
    private List<ProductDetails.SubscriptionOfferDetails> plusProducts;
    private List<ProductDetails.SubscriptionOfferDetails> proProducts;
    private List<ProductDetails.SubscriptionOfferDetails> goldProducts;
    /**
     * The full product details response. Only one product id is queried in setUpOffers, so
     * handleCtaClick passes element 0 to purchaseProduct.
     */
    private List<ProductDetails> allProducts;
    /**
     * Built in purchaseProduct before the attribution call or the temporary account request
     * starts. Both the purchaseProduct callback and the mHandler callback read it to launch the
     * billing flow.
     */
    private ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;

    /**
     * Each of the six flags is true when that base plan has a pricing phase priced at zero micros.
     * Only setUpOffers sets them, and only to true. They decide which pricing phase is shown, the
     * CTA wording and the "trialEligibility" value sent with analytics events.
     */
    Boolean plusMonthlyHasOffer = false;
    Boolean plusAnnualHasOffer = false;
    Boolean proMonthlyHasOffer = false;
    Boolean proAnnualHasOffer = false;
    Boolean goldMonthlyHasOffer = false;
    Boolean goldAnnualHasOffer = false;

    // UI selection state
    private boolean yearlySelected = true; // default to yearly
    /**
     * Indexes tabs and every four-entry tier name array in this class, so it must stay within
     * 0..3. onCreate overwrites this initial value from the intent extra.
     */
    private int selectedTierIndex = 2; // default to Pro

    // Tab views
    private TextView tabFree, tabPlus, tabPro, tabGold;
    /**
     * Order must match the tier index meaning, because click listeners store the array position as
     * selectedTierIndex.
     */
    private TextView[] tabs;
    private TextView bestValueLabel;

    // Pricing card views
    private RelativeLayout yearlyCard, monthlyCard;
    private TextView yearlyPrice, yearlyOriginalPrice, yearlySaveBadge;
    private TextView monthlyPrice;
    private ImageView yearlyRadio, monthlyRadio;

    // Bullet points
    private TextView benefitsTitle;
    private LinearLayout benefitsContainer;
    private RelativeLayout learnMoreRow;
    private RelativeLayout ctaButton;
    private TextView ctaButtonText;
    private TextView ctaSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_iap_v2);

        // The extra is read before any listener or the analytics call at the end of onCreate uses
        // the index.
        selectedTierIndex = getIntent().getIntExtra(EXTRA_PRESELECTED_TIER, 1);

        // The listener receives the results of launchBillingFlow. The connection itself is only
        // started later, in setUpOffers, so no billing call is made before product details arrive.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .build();

        // The device id arrives in a callback, possibly after the user has already started a
        // purchase.
        Tracker.getInstance().retrieveDeviceId(id -> {
            kochavaId = id;
        });

        context = this;
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Set window decoration
        getWindow().setStatusBarColor(Color.BLACK);
        // Lets content draw behind the system bars. The status bar colour is set first, for the
        // area the toolbar covers.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Set up toolbar with back arrow
        View toolbarContainer = findViewById(R.id.toolbar_container);
        // The toolbar's hamburger button becomes a back button: its icon, padding and tint change,
        // and its click finishes the activity.
        CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(this, toolbarContainer);
        ImageButton backBtn = toolbarContainer.findViewById(R.id.toolbar_hamburger);
        backBtn.setImageResource(R.drawable.chevron_left);
        backBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = 4;
        backBtn.setPadding(pad, pad, pad, pad);
        backBtn.setColorFilter(ContextCompat.getColor(this, R.color.brand_accent_color));
        toolbarHelper.setHamburgerClickListener(v -> finish());
        // Hide logo card
        View logoCard = toolbarContainer.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) logoCard.setVisibility(View.GONE);

        // Add centered "Membership" title to toolbar
        TextView titleView = new TextView(this);
        titleView.setTextColor(ContextCompat.getColor(this, R.color.brand_accent_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText("Membership");
        toolbarHelper.setCenterView(titleView);

        // Reset before the cache is read, so a cache miss leaves empty lists instead of data from
        // an earlier instance of the static fields.
        doNotCancel = false;
        membershipItems = new ArrayList<>();
        featureItems = new ArrayList<>();
        spinner = findViewById(R.id.DetailSpinningWheel);

        // Bind tab views
        tabFree = findViewById(R.id.iap_tab_free);
        tabPlus = findViewById(R.id.iap_tab_plus);
        tabPro = findViewById(R.id.iap_tab_pro);
        tabGold = findViewById(R.id.iap_tab_gold);
        tabs = new TextView[]{tabFree, tabPlus, tabPro, tabGold};

        bestValueLabel = findViewById(R.id.iap_best_value_label);

        // Bind pricing card views
        yearlyCard = findViewById(R.id.iap_yearly_card);
        monthlyCard = findViewById(R.id.iap_monthly_card);
        yearlyPrice = findViewById(R.id.iap_yearly_price);
        yearlyOriginalPrice = findViewById(R.id.iap_yearly_original_price);
        yearlySaveBadge = findViewById(R.id.iap_yearly_save_badge);
        monthlyPrice = findViewById(R.id.iap_monthly_price);
        yearlyRadio = findViewById(R.id.iap_yearly_radio);
        monthlyRadio = findViewById(R.id.iap_monthly_radio);

        // Bind bullets and CTA
        benefitsTitle = findViewById(R.id.iap_benefits_title);
        benefitsContainer = findViewById(R.id.iap_benefits_container);
        learnMoreRow = findViewById(R.id.iap_learn_more);
        ctaButton = findViewById(R.id.iap_cta_button);
        ctaButtonText = findViewById(R.id.iap_cta_button_text);
        ctaSubtitle = findViewById(R.id.iap_cta_subtitle);

        // Position the best value label over the Pro tab
        tabPro.post(() -> {
            int proTabCenterX = (tabPro.getLeft() + tabPro.getRight()) / 2;
            bestValueLabel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int labelHalfWidth = bestValueLabel.getMeasuredWidth() / 2;
            android.widget.FrameLayout.LayoutParams params =
                    (android.widget.FrameLayout.LayoutParams) bestValueLabel.getLayoutParams();
            params.leftMargin = proTabCenterX - labelHalfWidth;
            bestValueLabel.setLayoutParams(params);
        });

        // Tab click listeners
        for (int i = 0; i < tabs.length; i++) {
            // The loop index is copied into a final local so each lambda captures its own tab
            // position.
            final int index = i;
            tabs[i].setOnClickListener(view -> {
                // Choosing a tab always resets the period to yearly before the tab styling and
                // tier content are redrawn.
                selectedTierIndex = index;
                yearlySelected = true;
                updateTabUI();
                updateTierContent();

                // Event names in tab order, indexed by the tapped tab. Because yearlySelected was
                // just set to true, duration is always "Annual" here.
                String[] tiers = {"Sign_Up_Membership_Free_Viewed", "Sign_Up_Membership_Plus_Viewed", "Sign_Up_Membership_Pro_Viewed", "Sign_Up_Membership_Gold_Viewed"};
                String duration = yearlySelected ? "Annual" : "Monthly";
                String trialEligibility = "No";
                // Free (index 0) keeps "No"; paid tiers read the flag that matches the selected
                // period.
                if (index == 1) {
                    boolean value = yearlySelected ? plusAnnualHasOffer : plusMonthlyHasOffer;
                    trialEligibility = value ? "Yes" : "No";
                } else if (index == 2) {
                    boolean value = yearlySelected ? proAnnualHasOffer : proMonthlyHasOffer;
                    trialEligibility = value ? "Yes" : "No";
                } else if (index == 3) {
                    boolean value = yearlySelected ? goldAnnualHasOffer : goldMonthlyHasOffer;
                    trialEligibility = value ? "Yes" : "No";
                }
                AnalyticsHelper.getInstance().logSignUpEvent(tiers[index], duration, trialEligibility, this);
            });
        }

        // Pricing card click listeners
        yearlyCard.setOnClickListener(view -> {
            // The flag is set before the redraw so updateCtaButton reads the yearly offer flag and
            // the yearly price text.
            yearlySelected = true;
            updatePricingCardUI();
            updateCtaButton();

            String[] tiers = {"Sign_Up_Membership_Free_Viewed", "Sign_Up_Membership_Plus_Viewed", "Sign_Up_Membership_Pro_Viewed", "Sign_Up_Membership_Gold_Viewed"};
            String trialEligibility = "No";
            if (selectedTierIndex == 1) {
                trialEligibility = plusAnnualHasOffer ? "Yes" : "No";
            } else if (selectedTierIndex == 2) {
                trialEligibility = proAnnualHasOffer ? "Yes" : "No";
            } else if (selectedTierIndex == 3) {
                trialEligibility = goldAnnualHasOffer ? "Yes" : "No";
            }
            // Indexed by selectedTierIndex, so the event names the tier whose cards are shown.
            AnalyticsHelper.getInstance().logSignUpEvent(tiers[selectedTierIndex], "Annual", trialEligibility, this);
        });

        monthlyCard.setOnClickListener(view -> {
            // Switching to monthly redraws only the cards and the CTA; prices and bullets stay as
            // updateTierContent last set them.
            yearlySelected = false;
            updatePricingCardUI();
            updateCtaButton();

            String[] tiers = {"Sign_Up_Membership_Free_Viewed", "Sign_Up_Membership_Plus_Viewed", "Sign_Up_Membership_Pro_Viewed", "Sign_Up_Membership_Gold_Viewed"};
            String trialEligibility = "No";
            if (selectedTierIndex == 1) {
                trialEligibility = plusMonthlyHasOffer ? "Yes" : "No";
            } else if (selectedTierIndex == 2) {
                trialEligibility = proMonthlyHasOffer ? "Yes" : "No";
            } else if (selectedTierIndex == 3) {
                trialEligibility = goldMonthlyHasOffer ? "Yes" : "No";
            }
            AnalyticsHelper.getInstance().logSignUpEvent(tiers[selectedTierIndex], "Monthly", trialEligibility, this);
        });

        // Learn more click listener
        learnMoreRow.setOnClickListener(view -> {
            String[] tiers = {"Free", "Plus", "Pro", "Gold"};
            AnalyticsHelper.getInstance().logMembershipEvent("Sign_Up_Membership_Learn_More", tiers[selectedTierIndex], this);
            // Opens the matrix only when membershipItems has an entry at the tier index. Free and
            // Plus both map to section 0, Pro to 1 and Gold to 2.
            if (membershipItems != null && membershipItems.size() > selectedTierIndex) {
                Intent intent = new Intent(this, MembershipMatrixActivity.class);
                intent.putExtra("membership_level", membershipItems.get(selectedTierIndex).getId());
                int sectionIndex = 0;
                if (selectedTierIndex == 2) sectionIndex = 1;
                else if (selectedTierIndex == 3) sectionIndex = 2;
                intent.putExtra("scroll_to_section", sectionIndex);
                startActivity(intent);
            }
        });

        // CTA button click listener
        ctaButton.setOnClickListener(view -> handleCtaClick());

        // Manage subscriptions link
        findViewById(R.id.iap_manage_subscriptions).setOnClickListener(view -> {
            // Logs the tap, then opens the Play Store subscriptions page for the queried product
            // and this package in a view intent.
            AnalyticsHelper.getInstance().logReviewPromptEvent("Sign_Up_Membership_Manage", this);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/account/subscriptions?sku=android_memberships&package=com.calvarix.android"));
            startActivity(i);
        });

        // Feature arrays
        sstArrayList = new ArrayList<>();
        chartsArrayList = new ArrayList<>();
        adsArrayList = new ArrayList<>();

        // Product arrays
        plusProducts = new ArrayList<>();
        proProducts = new ArrayList<>();
        goldProducts = new ArrayList<>();

        // Cached data is read first; the network task below runs only when no cached memberships
        // exist.
        checkMemberships();
        checkFeatures();

        // The null check covers a cached value that Gson deserialized to null.
        if (membershipItems == null || membershipItems.isEmpty()) {
            UrlBuilder builder = new UrlBuilder(this, "/wxengine/rest/member/getProducts");
            // The task is kept in a field so onDestroy can cancel it. Its onPostExecute calls
            // setUpOffers once parsing is done.
            task = new GetMembershipTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
        } else {
            // With cached memberships, the tier fields are assigned here instead of in the task,
            // and setUpOffers is called right away.
            for (int i = 0; i < membershipItems.size(); i++) {
                Membership mi = membershipItems.get(i);
                if (mi.getName().equalsIgnoreCase("plus")) {
                    this.plusMembership = mi;
                } else if (mi.getName().equalsIgnoreCase("pro")) {
                    this.proMembership = mi;
                } else if (mi.getName().equalsIgnoreCase("gold")) {
                    this.goldMembership = mi;
                }
            }
            setUpOffers();
        }

        // Analytics
        String[] tiers = {"Free", "Plus", "Pro", "Gold"};
        AnalyticsHelper.getInstance().logScreenView("Sign_Up_Membership_Appeared", this);
        AnalyticsHelper.getInstance().logMembershipEvent("Sign_Up_Membership_Appeared", tiers[selectedTierIndex], this);
    }

    /**
     * Logs the sign-up tap, then sends Free to FreeSignUpActivity. Paid tiers look up the offer
     * for the chosen period and start the purchase. Nothing happens when the tier list has no
     * matching offer yet, for example before product details load.
     */
    private void handleCtaClick() {
        String[] tiers = {"Sign_Up_Free", "Sign_Up_Plus", "Sign_Up_Pro", "Sign_Up_Gold"};
        String duration = yearlySelected ? "Annual" : "Monthly";

        // Determine trial eligibility
        String trialEligibility = "No";
        if (selectedTierIndex == 1) {
            boolean value = yearlySelected ? plusAnnualHasOffer : plusMonthlyHasOffer;
            trialEligibility = value ? "Yes" : "No";
        } else if (selectedTierIndex == 2) {
            boolean value = yearlySelected ? proAnnualHasOffer : proMonthlyHasOffer;
            trialEligibility = value ? "Yes" : "No";
        } else if (selectedTierIndex == 3) {
            boolean value = yearlySelected ? goldAnnualHasOffer : goldMonthlyHasOffer;
            trialEligibility = value ? "Yes" : "No";
        }

        AnalyticsHelper.getInstance().logSignUpEvent(tiers[selectedTierIndex], duration, trialEligibility, this);


        if (selectedTierIndex == 0) {
            Intent intent = new Intent(context, FreeSignUpActivity.class);
            startActivity(intent);
            return;
        }

        // Any index other than 1 or 2 is treated as Gold here; Free has already returned above.
        List<ProductDetails.SubscriptionOfferDetails> productList;
        String baseProductId;
        if (selectedTierIndex == 1) {
            productList = plusProducts;
            baseProductId = "android-plus";
        } else if (selectedTierIndex == 2) {
            productList = proProducts;
            baseProductId = "android-pro";
        } else {
            productList = goldProducts;
            baseProductId = "android-gold";
        }

        // Example: Pro with yearly selected gives "android-pro" + "-annual" =
        // "android-pro-annual".
        String targetBasePlanId = baseProductId + (yearlySelected ? "-annual" : "-monthly");

        for (ProductDetails.SubscriptionOfferDetails d : productList) {
            // The first offer whose base plan id matches, ignoring case, is used, and the loop
            // stops there either way.
            if (d.getBasePlanId().equalsIgnoreCase(targetBasePlanId)) {
                if (allProducts != null && !allProducts.isEmpty()) {
                    purchaseProduct(allProducts.get(0), d, targetBasePlanId);
                }
                break;
            }
        }
    }

    private void updateTabUI() {
        // The selected tab gets the selected drawable and dark text. A background resource of 0
        // removes the drawable from the others.
        int inactiveColor = ContextCompat.getColor(this, R.color.white);
        for (int i = 0; i < tabs.length; i++) {
            if (i == selectedTierIndex) {
                tabs[i].setBackgroundResource(R.drawable.iap_tab_selected);
                tabs[i].setTextColor(0xFF333333);
            } else {
                tabs[i].setBackgroundResource(0);
                tabs[i].setTextColor(inactiveColor);
            }
        }
    }

    private void updatePricingCardUI() {
        // The two cards and radios always show opposite states, driven only by yearlySelected.
        if (yearlySelected) {
            yearlyCard.setBackgroundResource(R.drawable.iap_pricing_card_selected);
            monthlyCard.setBackgroundResource(R.drawable.iap_pricing_card_unselected);
            yearlyRadio.setImageResource(R.drawable.iap_radio_selected);
            monthlyRadio.setImageResource(R.drawable.iap_radio_unselected);
        } else {
            yearlyCard.setBackgroundResource(R.drawable.iap_pricing_card_unselected);
            monthlyCard.setBackgroundResource(R.drawable.iap_pricing_card_selected);
            yearlyRadio.setImageResource(R.drawable.iap_radio_unselected);
            monthlyRadio.setImageResource(R.drawable.iap_radio_selected);
        }
    }

    /**
     * Called when a tab changes and after product details load. For Free it hides the price cards;
     * for paid tiers it fills bullets, both prices, the savings line and the CTA from the tier's
     * membership, offer list and trial flags.
     */
    private void updateTierContent() {
        updatePricingCardUI();

        if (selectedTierIndex == 0) {
            // Free tier — hide pricing cards, show only CTA and benefits
            yearlyCard.setVisibility(View.GONE);
            monthlyCard.setVisibility(View.GONE);
            bestValueLabel.setVisibility(View.GONE);
            // Hiding the cards also hides the struck-through price inside them; the badge is
            // hidden explicitly.
            yearlySaveBadge.setVisibility(View.GONE);
            benefitsTitle.setText("Free Membership");

            // CTA stays visible for Free
            ctaButtonText.setText(getString(R.string.SignUp));
            ctaSubtitle.setText("");

            // Show free membership benefits
            benefitsContainer.removeAllViews();
            // Assumes the Free membership sits at index 0 of the list. Bullets are only built when
            // it has any.
            if (membershipItems != null && membershipItems.size() > 0) {
                Membership freeMembership = membershipItems.get(0);
                if (freeMembership.getBullet_points() != null && !freeMembership.getBullet_points().isEmpty()) {
                    populateBulletsV2(benefitsContainer, freeMembership);
                }
            }
        } else {
            // Show pricing cards for Plus/Pro/Gold
            yearlyCard.setVisibility(View.VISIBLE);
            monthlyCard.setVisibility(View.VISIBLE);
            bestValueLabel.setVisibility(View.VISIBLE);

            Membership membership;
            List<ProductDetails.SubscriptionOfferDetails> productList;
            boolean hasYearlyOffer;
            boolean hasMonthlyOffer;
            String tierName;
            String yearlyProductId;
            String monthlyProductId;

            if (selectedTierIndex == 1) {
                membership = plusMembership;
                productList = plusProducts;
                hasYearlyOffer = plusAnnualHasOffer;
                hasMonthlyOffer = plusMonthlyHasOffer;
                tierName = "Plus";
                yearlyProductId = "android-plus-annual";
                monthlyProductId = "android-plus-monthly";
            } else if (selectedTierIndex == 2) {
                membership = proMembership;
                productList = proProducts;
                hasYearlyOffer = proAnnualHasOffer;
                hasMonthlyOffer = proMonthlyHasOffer;
                tierName = "Pro";
                yearlyProductId = "android-pro-annual";
                monthlyProductId = "android-pro-monthly";
            } else if (selectedTierIndex == 3) {
                membership = goldMembership;
                productList = goldProducts;
                hasYearlyOffer = goldAnnualHasOffer;
                hasMonthlyOffer = goldMonthlyHasOffer;
                tierName = "Gold";
                yearlyProductId = "android-gold-annual";
                monthlyProductId = "android-gold-monthly";
            } else {
                membership = null;
                productList = null;
                hasYearlyOffer = false;
                hasMonthlyOffer = false;
                tierName = "";
                yearlyProductId = "";
                monthlyProductId = "";
            }

            benefitsTitle.setText(tierName + " Membership Benefits");

            if (membership != null) {
                // populateBulletsV2 clears the container before adding rows, so switching tiers
                // replaces the bullets.
                populateBulletsV2(benefitsContainer, membership);
            }

            // Load prices from products list (skip the free trial phase if there is an offer)
            String yearlyPriceValue = "";
            String monthlyPriceValue = "";

            if (productList != null) {
                for (ProductDetails.SubscriptionOfferDetails product : productList) {
                    String productId = product.getBasePlanId();
                    if (productId.equalsIgnoreCase(yearlyProductId)) {
                        List<ProductDetails.PricingPhase> phases = product.getPricingPhases().getPricingPhaseList();
                        // With a trial, phase 0 is the zero-priced trial and phase 1 the paid
                        // price. Example: phases [free 7 days, $49.99/yr] show "$49.99". Without a
                        // trial, or with a single phase, phase 0 is used.
                        if (hasYearlyOffer && phases.size() > 1) {
                            yearlyPriceValue = phases.get(1).getFormattedPrice();
                        } else if (!phases.isEmpty()) {
                            yearlyPriceValue = phases.get(0).getFormattedPrice();
                        }
                    }
                    else if (productId.equalsIgnoreCase(monthlyProductId)) {
                        List<ProductDetails.PricingPhase> phases = product.getPricingPhases().getPricingPhaseList();
                        if (hasMonthlyOffer && phases.size() > 1) {
                            monthlyPriceValue = phases.get(1).getFormattedPrice();
                        } else if (!phases.isEmpty()) {
                            monthlyPriceValue = phases.get(0).getFormattedPrice();
                        }
                    }
                }
            }

            yearlyPrice.setText(yearlyPriceValue);
            monthlyPrice.setText(monthlyPriceValue);

            // Calculate and display savings
            if (!yearlyPriceValue.isEmpty() && !monthlyPriceValue.isEmpty()) {
                try {
                    double yearlyNum = extractPrice(yearlyPriceValue);
                    double monthlyNum = extractPrice(monthlyPriceValue);
                    double yearlyEquivalent = monthlyNum * 12.0;

                    // Guards the division. A zero monthly price leaves the badge and the original
                    // price as they were.
                    if (yearlyEquivalent > 0) {
                        int savePercent = (int) Math.round((1.0 - (yearlyNum / yearlyEquivalent)) * 100.0);
                        yearlyOriginalPrice.setText(String.format("$%.2f", yearlyEquivalent));
                        yearlyOriginalPrice.setPaintFlags(yearlyOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        yearlySaveBadge.setText("Save " + savePercent + "%");
                        yearlySaveBadge.setVisibility(View.VISIBLE);
                        yearlyOriginalPrice.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    yearlySaveBadge.setVisibility(View.GONE);
                    yearlyOriginalPrice.setVisibility(View.GONE);
                }
            } else {
                yearlySaveBadge.setVisibility(View.GONE);
                yearlyOriginalPrice.setVisibility(View.GONE);
            }

            // Update CTA button based on trial eligibility
            updateCtaButton();
        }
    }

    private void updateCtaButton() {
        // Free sets its own CTA text in updateTierContent, so it is skipped here.
        if (selectedTierIndex == 0) return;

        boolean hasOffer;
        if (selectedTierIndex == 1) {
            hasOffer = yearlySelected ? plusAnnualHasOffer : plusMonthlyHasOffer;
        } else if (selectedTierIndex == 2) {
            hasOffer = yearlySelected ? proAnnualHasOffer : proMonthlyHasOffer;
        } else {
            hasOffer = yearlySelected ? goldAnnualHasOffer : goldMonthlyHasOffer;
        }

        if (hasOffer) {
            ctaButtonText.setText("Start your free 7-day trial!");
            // Reads the price text already on screen, so updateTierContent must have set prices
            // first. With a trial, that text is the post-trial price.
            String price = yearlySelected ? yearlyPrice.getText().toString() : monthlyPrice.getText().toString();
            String cycle = yearlySelected ? "yearly" : "monthly";
            ctaSubtitle.setText(price + " billed " + cycle + " after 7-day free trial.\nNo Commitments. Cancel Anytime.");
        } else {
            ctaButtonText.setText("Subscribe");
            ctaSubtitle.setText("");
        }
    }

    /**
     * Keeps only digits and dots, then parses. Example: "$49.99" becomes "49.99" and 49.99. A
     * string left empty or with several dots throws NumberFormatException, which updateTierContent
     * catches.
     */
    private double extractPrice(String priceStr) {
        // Strip currency symbols and parse the numeric value
        return Double.parseDouble(priceStr.replaceAll("[^0-9.]", ""));
    }

    /**
     * Clears the container, then adds one icon-and-text row and one inset 1dp divider for each
     * bullet, including after the last one.
     */
    private void populateBulletsV2(LinearLayout container, Membership membership) {
        container.removeAllViews();
        List<String> bullets = membership.getBullet_points();
        for(int i = 0; i < bullets.size(); i++) {
            String item = bullets.get(i);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
            row.setGravity(Gravity.CENTER_VERTICAL);

            ImageView icon = new ImageView(this);
            icon.setImageResource(R.drawable.check_circle_gray);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28));
            row.addView(icon, iconParams);

            TextView text = new TextView(this);
            text.setText(item);
            text.setTextColor(ContextCompat.getColor(this, R.color.white));
            text.setTextSize(14);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.setMarginStart(dpToPx(12));
            row.addView(text, textParams);

            container.addView(row);

            View divider = new View(this);
            divider.setBackgroundColor(ContextCompat.getColor(this, R.color.settings_divider));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
            dividerParams.setMarginStart(dpToPx(16));
            dividerParams.setMarginEnd(dpToPx(16));
            container.addView(divider, dividerParams);
        }
    }

    /**
     * Converts dp with display density and truncates. Example: density 2.75 turns 16dp into 44px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void setUpOffers() {
        // Requires membershipItems to be non-null. An empty list replaces the screen with an empty
        // layout and stops before any billing call.
        if (membershipItems.isEmpty()) {
            Toast.makeText(this, R.string.not_available_now, Toast.LENGTH_LONG).show();
            this.setContentView(R.layout.empty_layout);
            return;
        }

        // A single subscription product is queried; its base plans carry the tier and period in
        // their ids.
        List<String> productIds = Arrays.asList("android_memberships");
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String id : productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // The connection is started on each call. Product data is only requested after setup
        // succeeds, and UI work is posted to the main looper instead of done directly in the
        // callback.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    final BillingResult featureResult =
                            billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                    // When the device does not support subscriptions, SignUpActivity is started
                    // instead and no products are queried.
                    if (featureResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK)
                    {
                        Intent intent = new Intent(context, SignUpActivity.class);
                        startActivity(intent);
                    }

                    else
                    {
                        billingClient.queryProductDetailsAsync(
                                queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    public void onProductDetailsResponse(
                                            @NonNull BillingResult billingResult,
                                            @NonNull List<ProductDetails> productDetailsList) {

                                        // The lists are cleared first so a repeated response does
                                        // not add duplicate offers.
                                        plusProducts.clear();
                                        proProducts.clear();
                                        goldProducts.clear();

                                        for(ProductDetails productDetails: productDetailsList) {
                                            for(ProductDetails.SubscriptionOfferDetails details :productDetails.getSubscriptionOfferDetails()) {

                                                // Offers are sorted by substring of the base plan
                                                // id; an id containing none of the three tier names
                                                // is dropped. The trial check below still runs for
                                                // every offer.
                                                if (details.getBasePlanId().contains("plus")) {
                                                    plusProducts.add(details);
                                                } else if (details.getBasePlanId().contains("pro")) {
                                                    proProducts.add(details);
                                                } else if (details.getBasePlanId().contains("gold")) {
                                                    goldProducts.add(details);
                                                }

                                                List<ProductDetails.PricingPhase> phases = details.getPricingPhases().getPricingPhaseList();
                                                for (ProductDetails.PricingPhase phase : phases) {
                                                    long amountMicros = phase.getPriceAmountMicros();
                                                    // A zero-priced phase marks a free trial, but only
                                                    // for the six exact base plan ids below.
                                                    if (amountMicros == 0) {
                                                        if (details.getBasePlanId().equalsIgnoreCase("android-pro-annual")) {
                                                            proAnnualHasOffer = true;
                                                        }
                                                        if (details.getBasePlanId().equalsIgnoreCase("android-plus-annual")) {
                                                            plusAnnualHasOffer = true;
                                                        }
                                                        if (details.getBasePlanId().equalsIgnoreCase("android-gold-annual")) {
                                                            goldAnnualHasOffer = true;
                                                        }
                                                        if (details.getBasePlanId().equalsIgnoreCase("android-pro-monthly")) {
                                                            proMonthlyHasOffer = true;
                                                        }
                                                        if (details.getBasePlanId().equalsIgnoreCase("android-plus-monthly")) {
                                                            plusMonthlyHasOffer = true;
                                                        }
                                                        if (details.getBasePlanId().equalsIgnoreCase("android-gold-monthly")) {
                                                            goldMonthlyHasOffer = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Stored before the UI refresh is posted, so a CTA tap
                                        // after the refresh can find element 0.
                                        allProducts = productDetailsList;

                                        // Redraws tabs and tier content on the main thread with
                                        // the new offers and trial flags.
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            // Update UI with loaded data
                                            updateTabUI();
                                            updateTierContent();
                                        });
                                    }
                                });
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged; no reconnect is attempted here.
                Log.d("Billing ", "disconnected on start");
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handles the action bar's home item by finishing.
            case android.R.id.home:
                // back button
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the running network request, and isCancelled stops
        // onPostExecute from calling setUpOffers.
        if (task != null) {
            task.cancel(true);
        }
        // Unless a purchase was confirmed, the current user is handed to cancelFreeAccount for
        // deletion.
        if (!doNotCancel) {
            User user = RequestManager.getInstance(context).getUser();
            cancelFreeAccount(user);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void loadPreferencesData() {

    }

    @Override
    public void loginSuccess() {

    }

    @Override
    public void loginFailed() {

    }

    @Override
    public void logoutSuccess() {

    }

    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
        }
    }

    private GetMembershipTask task;

    /**
     * Background loader for the membership catalog and feature list. It calls the superclass
     * request twice, reading "member_level_kits" from the first response and "features" from the
     * second. It fills the shared static lists and tier fields and saves feature availability,
     * then returns null.
     */
    private class GetMembershipTask extends Request {

        public GetMembershipTask(Context context) {
            super(context);
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... params) {
            try {
                JSONObject superResponse = super.doInBackground(params);
                // A missing key throws JSONException, caught below, which leaves the list with
                // whatever was added before the failure.
                JSONArray array = superResponse.getJSONArray("member_level_kits");
                try {
                    // Wrapped because the static list may be null after a cache read; the null
                    // case is handled when items are added.
                    membershipItems.clear();
                } catch (Exception e) {
                    // do nothing:
                }
                for(int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Membership membership = new Membership();

                    membership.setId(item.getString("member_level"));
                    membership.setName(item.getString("name"));
                    membership.setShortDescription(item.getString("short_desc"));
                    membership.setLongDescription(item.getString("long_desc"));
                    membership.setPriceMonth(item.getString("price_month"));
                    membership.setPriceMonthFormatted(item.getString("price_month_mod"));

                    // The bridge key is set from the same "name" value as the name.
                    membership.setBridgeKey(item.getString("name"));
                    JSONArray items = item.getJSONArray("desc_bullets");
                    for (int j = 0; j < items.length(); j++) {
                        // Called once per bullet string, in server order.
                        membership.setBullet_points(items.getString(j));
                    }
                    JSONArray featureIDs = item.getJSONArray("feature_ids");
                    for (int j = 0; j < featureIDs.length(); j++) {
                        String featureID = String.valueOf(featureIDs.getInt(j));
                        membership.setFeatureIds(featureIDs.getInt(j));
                    }

                    // Recreates the list if it was null, so parsing continues instead of throwing.
                    if (membershipItems != null) {
                        membershipItems.add(membership);
                    } else {
                        membershipItems = new ArrayList<Membership>();
                        membershipItems.add(membership);
                    }

                    // The same case-insensitive name match that onCreate uses for cached
                    // memberships.
                    if (membership.getName().equalsIgnoreCase("plus")) {
                        plusMembership = membership;
                    } else if (membership.getName().equalsIgnoreCase("pro")) {
                        proMembership = membership;
                    } else if (membership.getName().equalsIgnoreCase("gold")) {
                        goldMembership = membership;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Second request through the superclass, this time reading the "features" array.
                JSONObject superResponse = super.doInBackground(params);
                JSONArray array = superResponse.getJSONArray("features");
                try {
                    // Like the membership clear, guarded against a null cached list.
                    featureItems.clear();
                } catch (Exception e) {
                    // do nothing:
                }
                for(int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);

                    Features features = new Features();
                    features.setId(item.getString("feature_id"));
                    features.setName(item.getString("title"));
                    features.setDescription(item.getString("description"));
                    // "memberships_str" is optional; when it is absent the field is left unset.
                    try {
                        features.setMembershipsString(item.getString("memberships_str"));
                    } catch (Exception e) {
                        // no membership string
                    }
                    try {
                        // Each member level of features "6", "16" and "18" is appended as a string
                        // to the charts, ads or sst list respectively. A missing "member_levels"
                        // array is skipped by the catch.
                        for (int j = 0; j < item.getJSONArray("member_levels").length(); j++) {
                            Log.d("CalvaRix", item.getString("feature_id") + " - " + item.getJSONArray("member_levels").getInt(j));
                            if (item.getString("feature_id").equalsIgnoreCase("6")) {
                                chartsArrayList.add(String.valueOf(item.getJSONArray("member_levels").getInt(j)));
                            } else if (item.getString("feature_id").equalsIgnoreCase("16")) {
                                adsArrayList.add(String.valueOf(item.getJSONArray("member_levels").getInt(j)));
                            } else if (item.getString("feature_id").equalsIgnoreCase("18")) {
                                sstArrayList.add(String.valueOf(item.getJSONArray("member_levels").getInt(j)));
                            }
                        }
                    } catch (Exception e) {
                        // no member levels tied to the feature
                    }
                    // Saved after every feature item, so the last write holds the levels from all
                    // items parsed.
                    String sstString = convertArrayToString(sstArrayList);
                    String adsString = convertArrayToString(adsArrayList);
                    String chartsString = convertArrayToString(chartsArrayList);
                    saveFeatureAvailability(sstString, adsString, chartsString);

                    try {
                        // When "exceptions" is missing, the feature gets the text "null" and an
                        // empty member level.
                        JSONObject exceptions = item.getJSONObject("exceptions");
                        features.setExceptionStr(exceptions.getString("exception_str"));
                        features.setExceptionMemberLevel(exceptions.getString("member_level"));
                    } catch(Exception e) {
                        e.printStackTrace();
                        features.setExceptionStr("null");
                        features.setExceptionMemberLevel("");
                    }
                    featureItems.add(features);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            // The setup runs on the main thread after parsing, and only if onDestroy has not
            // cancelled the task.
            if (!isCancelled()) {
                setUpOffers();
            }
        }
    }

    /**
     * Joins the items with commas and drops the trailing one. Example: ["1","2"] builds "1,2," and
     * returns "1,2". For an empty list lastIndexOf gives -1, substring throws, the exception is
     * caught and "" is returned.
     */
    private String convertArrayToString(ArrayList<String> array){
        String str = "";
        for (int i = 0;i<array.size(); i++) {
            // Append each element followed by a comma
            Log.d("CalvaRix", array.get(i).toString());
            str = str + array.get(i).toString() + ",";
        }
        try {
            str = str.substring(0,str.lastIndexOf(","));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Writes the three comma lists under fixed keys. commit writes synchronously, which here runs
     * on the task's background thread.
     */
    private void saveFeatureAvailability(String sst, String ads, String charts) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = prefs.edit();
        editor.putString("sstArrayList", sst);
        editor.putString("adsArrayList", ads);
        editor.putString("chartsArrayList", charts);
        editor.commit();
    }

    private BillingClient billingClient;

    /**
     * Handles the owned-subscriptions query. On success it takes the first purchase, sets
     * doNotCancel, logs a success event with the current tier and period, and flags settings for
     * refresh. On the main thread it then either shows the email collection screen or thanks the
     * user and finishes.
     */
    private PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                    && purchases != null && !purchases.isEmpty()) {
                Iterator<Purchase> iterator = purchases.iterator();
                if (iterator.hasNext()) {
                    Purchase purchase = iterator.next();
                    doNotCancel = true;
                    String[] tiers = {"Sign_Up_Free_Success", "Sign_Up_Plus_Success", "Sign_Up_Pro_Success", "Sign_Up_Gold_Success"};
                    String duration = yearlySelected ? "Annual" : "Monthly";
                    String trialEligibility = "No";
                    if (selectedTierIndex == 1) {
                        boolean value = yearlySelected ? plusAnnualHasOffer : plusMonthlyHasOffer;
                        trialEligibility = value ? "Yes" : "No";
                    } else if (selectedTierIndex == 2) {
                        boolean value = yearlySelected ? proAnnualHasOffer : proMonthlyHasOffer;
                        trialEligibility = value ? "Yes" : "No";
                    } else if (selectedTierIndex == 3) {
                        boolean value = yearlySelected ? goldAnnualHasOffer : goldMonthlyHasOffer;
                        trialEligibility = value ? "Yes" : "No";
                    }
                    AnalyticsHelper.getInstance().logSignUpEvent(tiers[selectedTierIndex], duration, trialEligibility, SignUpActivityIAP.this);
                    // Written with commit so the flag is on disk before the screen changes.
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putBoolean("refresh_settings", true).commit();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            User user = RequestManager.getInstance(SignUpActivityIAP.this).getUser();
                            // A null user yields an empty email, which takes the thank-you branch.
                            String userEmail = user != null ? user.getEmail() : "";
                            Log.d("CalvaRix", "IAP purchase success userEmail: " + userEmail);

                            // The domain matches the synthetic email that purchaseProduct gives
                            // temporary accounts, so those users are asked for a real email.
                            if (userEmail != null && userEmail.contains("appmail.example")) {
                                // The state check avoids committing a fragment transaction after
                                // state is saved, which throws IllegalStateException.
                                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.setCustomAnimations(R.anim.slide_up_in, 0, 0, R.anim.slide_down_out);
                                    fragmentTransaction.add(android.R.id.content, new CollectEmailFragment());
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                }
                            } else {
                                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                                    // Finishing after a confirmed purchase is safe for the account
                                    // because doNotCancel is already true when onDestroy runs.
                                    Toast.makeText(SignUpActivityIAP.this, "You're in! Thanks for upgrading to premium membership.", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(
                @NonNull BillingResult billingResult,
                @Nullable List<Purchase> purchases) {
            Log.d("BILLINGS ", "result " + billingResult + " purchases " + purchases);
            // Only OK passes purchases on. Cancellation, already-owned and every other code are
            // just logged.
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:

                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase purchase : purchases) {
                            // Each purchase in the list starts its own owned-subscriptions query.
                            handlePurchase(purchase);
                        }
                    }

                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.d("billings ", "user canceled");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    Log.d("billings ", "user already owns");
                    break;
                default:
                    Log.d("billing ", "purchase error");
                    break;
            }
        }
    };

    /**
     * Confirms the purchase by querying the owned subscriptions again; purchasesResponseListener
     * handles the result.
     */
    void handlePurchase(Purchase purchase) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(params, purchasesResponseListener);
    }

    /**
     * Replaces featureItems with the list cached under "featuresArrayList" when it exists. The
     * TypeToken supplies the generic element type that Gson needs to build Features objects.
     */
    private void checkFeatures() {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String jsonF = prefs.getString("featuresArrayList", null);
        if (jsonF != null) {
            Type type = new TypeToken<ArrayList<Features>>(){}.getType();
            featureItems = gson.fromJson(jsonF, type);
        }
    }

    /**
     * Same as checkFeatures but for the memberships cached under "membershipsArrayList"; without a
     * cache, the list reset in onCreate remains.
     */
    private void checkMemberships() {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String jsonF = prefs.getString("membershipsArrayList", null);
        if (jsonF != null) {
            Type type = new TypeToken<ArrayList<Membership>>(){}.getType();
            this.membershipItems = gson.fromJson(jsonF, type);
        }
    }

    /**
     * Builds the product parameters from the chosen offer's token, then decides how to get a
     * member id. Without a real account ("-1" or "0") it creates a temporary one and mHandler
     * continues. Otherwise it posts the attribution ids and launches the billing flow from
     * onResponse. On a network failure the flow is not launched.
     */
    private void purchaseProduct(ProductDetails productDetails, ProductDetails.SubscriptionOfferDetails offer, String planId) {
        String offerToken = offer.getOfferToken();

        productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(offerToken)
                                .build()
                );

        User user = RequestManager.getInstance(this).getUser();
        if (user != null) {
            userId = user.getMemberId();
        } else {
            userId = "-1";
        }
        Log.d("Billings Member ", "ID " + userId);
        if (userId.equals("-1") || userId.equals("0")) {
            // A random UUID serves as both the stored account token and the local part of the
            // temporary email, as in "<uuid>@android.appmail.example".
            String token = UUID.randomUUID().toString();
            // save the token of the temporary account
            PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("app_account_token", token).apply();
            RequestManager.getInstance(this).createFreeAccount(String.format("%s@android.appmail.example", token), "TEMP_ACCOUNT_PASSWORD", false, token, mHandler);
        } else {
            String adjID = Adjust.getAdid();
            if (adjID == null) {
                adjID = "";
            }
            if (kochavaId == null) {
                kochavaId = "";
            }
            // Ids are sent as "adid|kochavaId". Example: an adid of "abc" with no device id yet
            // sends "abc|".
            String ids = adjID + "|" + kochavaId;
            Log.d("sending ", "ids " + ids);

            // send these IDs to the server to match with member
            Gson gson = new GsonBuilder().setLenient().create();
            Retrofit adjust = new Retrofit.Builder().baseUrl(getString(R.string.AdjustIDUrl)).addConverterFactory(GsonConverterFactory.create(gson)).build();
            WfConfigApiService adjustService = adjust.create(WfConfigApiService.class);
            Call<String> postInstallCall = adjustService.postInstallIDByMemberID(ids, userId);
            postInstallCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Log.d("POSTINSTALL ", "SUCCESS " + response.body());
                    // The member id is Base64-encoded without line breaks before being attached to
                    // the billing flow. Example: "123" becomes "MTIz".
                    String billingMemberId = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
                    BillingFlowParams billingFlowParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(billingMemberId)
                                    .build();
                    Log.d("LAUNCH THE ", "BILLING FLOW");
                    BillingResult billingResult = billingClient.launchBillingFlow(SignUpActivityIAP.this, billingFlowParams);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Receives the outcome of createFreeAccount on the looper of the thread that created the
     * activity. For what 0 it reads the new user, stores the temporary email and repeats
     * purchaseProduct's attribution and launch step. For what 1 it does nothing further.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String response = (String) msg.obj;
                    break;
                case 0:
                    User user1 = RequestManager.getInstance(context).getUser();
                    if (user1 != null) {
                        // Updates the shared userId so the Retrofit callback below encodes the new
                        // account's id.
                        userId = user1.getMemberId();
                        Editor editor = PreferenceManager.getDefaultSharedPreferences(SignUpActivityIAP.this).edit();
                        editor.putString("temp_email", user1.getUsername());
                        editor.apply();
                    } else {
                        userId = "-1";
                    }
                    // Continues only when a user was found; otherwise no purchase starts.
                    if (!userId.equals("-1")) {
                        String adjID = Adjust.getAdid();
                        if (adjID == null) {
                            adjID = "";
                        }
                        if (kochavaId == null) {
                            kochavaId = "";
                        }
                        String ids = adjID + "|" + kochavaId;
                        Log.d("sending ", "ids " + ids);

                        // send these IDs to the server to match with member
                        Gson gson = new GsonBuilder().setLenient().create();
                        Retrofit adjust = new Retrofit.Builder().baseUrl(getString(R.string.AdjustIDUrl)).addConverterFactory(GsonConverterFactory.create(gson)).build();
                        WfConfigApiService adjustService = adjust.create(WfConfigApiService.class);
                        Call<String> postInstallCall = adjustService.postInstallIDByMemberID(ids, userId);
                        postInstallCall.enqueue(new retrofit2.Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                Log.d("POSTINSTALL ", "SUCCESS " + response.body());
                                String billingMemberId = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
                                BillingFlowParams billingFlowParams =
                                        BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(productDetailsParamsList)
                                                .setObfuscatedAccountId(billingMemberId)
                                                .build();
                                Log.d("LAUNCH THE ", "BILLING FLOW");
                                BillingResult billingResult = billingClient.launchBillingFlow(SignUpActivityIAP.this, billingFlowParams);
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {

                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Deletes the current account when its username has exactly one "@", splitting into two parts,
     * using the same fixed password that purchaseProduct gives temporary accounts. On success it
     * flags settings for refresh, clears the stored temporary email and calls finish; a failure is
     * only logged.
     */
    private void cancelFreeAccount(User user)
    {
        if (user == null) {
            return;
        }
        String userName = user.getUsername();
        String[] split = userName.split("@");
        if (split.length == 2)
        {
            RequestManager.getInstance(this).deleteAccount("TEMP_ACCOUNT_PASSWORD", new DeleteAccountRequest.IOnDeleteAccountListener() {
                @Override
                public void onSuccess()
                {
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putBoolean("refresh_settings", true).commit();

                    Editor editor = PreferenceManager.getDefaultSharedPreferences(SignUpActivityIAP.this).edit();
                    editor.putString("temp_email", "");
                    editor.apply();
                    finish();
                }

                @Override
                public void onFailed()
                {
                    Log.d("BILLINGS DELETE ", "ERROR ");
                }
            });
        }
    }

    /**
     * Finishes the activity for message codes 0 and 1 alike; other codes are ignored.
     */
    private Handler aHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    finish();
                    break;
                case 1:
                    finish();
                    break;
            }
        }
    };

    /**
     * Returns the SHA-256 of the string's bytes as 64 lowercase hex characters, using the platform
     * default charset. Any exception, including a null digest when SHA-256 is unavailable, makes
     * it return null.
     */
    public static String getSha256Hash(String data) {
        try{
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            }
            digest.reset();
            return bin2hex(digest.digest(data.getBytes()));
        }
        catch(Exception ex){
            return null;
        }
    }

    private static String bin2hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        // Masking with 0xFF turns a signed byte into 0..255 before formatting. Example: byte -1
        // becomes 255 and prints as "ff", and every byte prints as exactly two digits.
        for (byte aByte : data) hex.append(String.format("%02x", aByte & 0xFF));
        return hex.toString();
    }
}
