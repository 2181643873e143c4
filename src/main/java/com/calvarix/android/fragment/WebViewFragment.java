/*
 * Shows one URL from its arguments in a WebView with JavaScript and DOM storage turned on. Above
 * it is a toolbar with a back button and a title that follows the loaded page. setupToolbar runs
 * before the web view is set up, so titleView exists by the time onPageFinished fires. onResume
 * writes the menu item id to the preferences each time the page comes back to the front.
 */
package com.calvarix.android.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.R;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

/**
 * A web page opened from the side menu, under a back-button toolbar titled with the page's title.
 * Links stay inside the page. The menu item it belongs to is stored as the selected one while the
 * page is shown, so the side menu highlights that row.
 */
public class WebViewFragment extends BaseFragment {
    private static final String ARG_URL = "url";
    private static final String ARG_MENU_ITEM = "menu_item";

    private WebView webView;
    /**
     * The toolbar's centre view, filled with the title of each finished page; it is null until
     * setupToolbar runs.
     */
    private TextView titleView;

    /**
     * menuItemId is the value that onResume stores as currentSelectedMenuItem.
     */
    public static WebViewFragment instance(String url, int menuItemId) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_MENU_ITEM, menuItemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        setupToolbar(view);

        webView = view.findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
        webView.setWebViewClient(new WebViewClient() {
            // Every link is loaded in this same WebView; returning true stops the system from
            // handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // An empty title keeps the previous one, so a page without a title does not blank
                // the toolbar.
                if (titleView != null && !TextUtils.isEmpty(view.getTitle())) {
                    titleView.setText(view.getTitle());
                }
            }
        });

        // Without arguments, the web view stays blank.
        if (getArguments() != null) {
            webView.loadUrl(getArguments().getString(ARG_URL));
        }
        return view;
    }

    private void setupToolbar(View view) {
        View toolbarView = view.findViewById(R.id.toolbar_container);
        CalvaRixToolbarHelper helper = new CalvaRixToolbarHelper(requireContext(), toolbarView);

        titleView = new TextView(requireContext());
        titleView.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        // The unitless setTextSize is in scaled pixels, so 16 follows the user's font size
        // setting.
        titleView.setTextSize(16);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        helper.setCenterView(titleView);

        ImageButton back = toolbarView.findViewById(R.id.toolbar_hamburger);
        back.setImageResource(R.drawable.chevron_left);
        back.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        back.setPadding(4, 4, 4, 4);
        back.setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        // Pops the parent back stack only when it has an entry; otherwise the tap does nothing.
        helper.setHamburgerClickListener(v -> {
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack();
            }
        });

        // The logo card is hidden when present, so the page title takes the centre.
        View logoCard = toolbarView.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) {
            logoCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Written on every resume, not just once, so coming back to this page from another menu
        // screen marks its row again. A missing menu item argument stores 0.
        if (getArguments() != null && getContext() != null) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putInt("currentSelectedMenuItem", getArguments().getInt(ARG_MENU_ITEM)).apply();
        }
    }
}
