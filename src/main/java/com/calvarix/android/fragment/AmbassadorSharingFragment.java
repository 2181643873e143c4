/*
 * Shows a full-height bottom sheet that loads an ambassador web page in a WebView, built from a
 * link passed in through the fragment arguments. newInstance stores the link in the argument
 * Bundle, and onCreateView reads it back and hands it to buildUrl, which URL-encodes it into a
 * query parameter. A show listener set in onCreateDialog expands the sheet once it is on screen.
 * The WebViewClient sends app store links out to another app and closes the sheet instead of
 * loading them in place.
 */
package com.calvarix.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvarix.android.R;

public class AmbassadorSharingFragment extends BottomSheetDialogFragment {

    /**
     * Bundle key under which newInstance stores the link and onCreateView reads it back.
     */
    private static final String ARG_AMBASSADOR_LINK = "ambassador_link";

    /**
     * Use this instead of the constructor so the link lives in the arguments Bundle, which the
     * fragment framework keeps across recreation; a null link later reads back as the empty
     * default.
     */
    public static AmbassadorSharingFragment newInstance(String ambassadorLink) {
        AmbassadorSharingFragment fragment = new AmbassadorSharingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AMBASSADOR_LINK, ambassadorLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet view only exists once the dialog is shown, so its behavior is configured in a
        // show listener rather than here.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            View bottomSheet = d.findViewById(com.calvarix.android.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                // Expanding and skipping the collapsed state means a downward drag hides the sheet
                // instead of leaving it at its peek height.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ambassador_sharing, container, false);

        TextView titleView = view.findViewById(R.id.ambassador_title);
        // The title is the app name string followed by a fixed English suffix, not a translated
        // resource.
        titleView.setText(getString(R.string.AppName) + " Ambassador");

        ImageButton closeButton = view.findViewById(R.id.ambassador_close_button);
        closeButton.setOnClickListener(v -> dismiss());

        WebView webView = view.findViewById(R.id.ambassador_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only three URL patterns are intercepted: a market: prefix, or either of the two
                // store substrings anywhere in the URL; any other URL falls through to default
                // handling and loads in the WebView.
                String urlString = request.getUrl().toString();
                // Store links are handed to an external app and close the sheet
                if (urlString.startsWith("market://")
                        || urlString.contains("play.google.com/store")
                        || urlString.contains("apps.apple.com")) {
                    // If no app can open the intent, the exception is dropped and the sheet still
                    // closes below.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
                    } catch (Exception ignored) {
                    }
                    dismiss();
                    // Returning true tells the WebView the URL was handled, so it does not load it
                    // itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // Missing arguments, or a missing or null link, both give an empty string, which buildUrl
        // turns into an empty link parameter.
        String ambassadorLink = getArguments() != null ? getArguments().getString(ARG_AMBASSADOR_LINK, "") : "";
        webView.loadUrl(buildUrl(ambassadorLink));

        return view;
    }

    @Override
    public int getTheme() {
        // BottomSheetDialogFragment uses this style when super.onCreateDialog builds the
        // BottomSheetDialog.
        return R.style.PromoBottomSheetDialog;
    }

    /**
     * Picks a host from a lowercased app name and appends the encoded link; appName is a fixed
     * literal here, so the same case is taken on every call and the default branch is not reached.
     */
    private String buildUrl(String affiliateLink) {
        String appName = "FishWeather".toLowerCase();
        String domain;
        switch (appName) {
            case "iwindsurf":
                domain = "ambassadors.iwindsurf.com";
                break;
            case "ikitesurf":
                domain = "ambassadors.ikitesurf.com";
                break;
            case "fishweather":
                domain = "ambassadors.fishweather.com";
                break;
            case "sailflow":
                domain = "ambassadors.sailflow.com";
                break;
            default:
                domain = "ambassadors.calvarix.com";
                break;
        }
        // Uri.encode escapes reserved characters, so a link such as a?b=c&d is sent as
        // a%3Fb%3Dc%26d and stays one parameter value.
        return "https://" + domain + "/qr?link=" + Uri.encode(affiliateLink);
    }
}
