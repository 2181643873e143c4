/*
 * Shows a full-height promotional bottom sheet built from the arguments that newInstance packs: a
 * message and parallel label, type and URL arrays. When the view is created, it raises a counter
 * kept as a string in the default shared preferences and logs an impression with the new value.
 * That value is then attached to every tap event the sheet logs. Entries whose type is not "-1"
 * become filled call-to-action buttons that log an upgrade tap, run handleAction and dismiss the
 * sheet. Entries of type "-1" are added after them as plain text buttons that log a skip and
 * dismiss.
 */
package com.calvarix.android.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.activity.SignUpActivityIAP;

public class PromoFragment extends BottomSheetDialogFragment {

    /**
     * Argument keys shared by newInstance and onViewCreated; labels, types and urls are read as
     * parallel arrays indexed by the same position.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_LABELS = "labels";
    private static final String ARG_TYPES = "types";
    private static final String ARG_URLS = "urls";

    /**
     * Stores the arrays as given and never checks that their lengths match; onViewCreated treats a
     * missing type as "-1" and a missing URL as "".
     */
    public static PromoFragment newInstance(String title, String message,
                                            String[] labels, String[] types,
                                            String[] urls) {
        PromoFragment fragment = new PromoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putStringArray(ARG_LABELS, labels);
        args.putStringArray(ARG_TYPES, types);
        args.putStringArray(ARG_URLS, urls);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.PromoBottomSheetDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cast holds because a BottomSheetDialogFragment builds a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet container can only be found once the dialog is shown, so its behavior is
        // adjusted in the show listener rather than here.
        dialog.setOnShowListener(d -> {
            BottomSheetDialog bsd = (BottomSheetDialog) d;
            View sheet = bsd.findViewById(com.calvarix.android.R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
                // Opens straight to the expanded state, skips the collapsed peek state, and turns
                // dragging off, so the sheet cannot be dragged between heights.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                behavior.setDraggable(false);
                // Makes the sheet fill its parent's height instead of wrapping its content.
                sheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Without arguments nothing is filled in and the promo counter is neither raised nor
        // logged.
        if (args == null) return;

        // A missing message falls back to an empty string, so the text view is cleared rather than
        // left with layout text.
        String message = args.getString(ARG_MESSAGE, "");
        String[] labels = args.getStringArray(ARG_LABELS);
        String[] types = args.getStringArray(ARG_TYPES);
        String[] urls = args.getStringArray(ARG_URLS);

        // Message text
        TextView messageView = view.findViewById(R.id.promo_message);
        messageView.setText(message);
        messageView.setTextColor(0xFFFFFFFF);

        // Save incremented promo count and log impression
        android.content.SharedPreferences promoPrefs =
                PreferenceManager.getDefaultSharedPreferences(requireContext());
        // The count is stored as a string; a value that fails to parse resets to 0, so the next
        // count is "1". For example, a stored "4" saves and logs "5".
        int currentCount = 0;
        try {
            currentCount = Integer.parseInt(promoPrefs.getString("promoMessageCount", "0"));
        } catch (NumberFormatException ignored) {}
        final String promoCountValue = String.valueOf(currentCount + 1);
        // apply writes in the background, so the new count is not guaranteed to be on disk when
        // the impression is logged.
        promoPrefs.edit().putString("promoMessageCount", promoCountValue).apply();
        AnalyticsHelper.getInstance().logPromoEvent(
                "Promo_Shown", promoCountValue, requireContext());

        LinearLayout buttonsContainer = view.findViewById(R.id.promo_buttons_container);
        // With no labels the sheet shows only the message, but the impression has already been
        // counted and logged above.
        if (labels == null) return;

        // Primary CTA buttons (type != "-1")
        for (int i = 0; i < labels.length; i++) {
            // Falls back to "-1" when types is null or shorter than labels. With three labels and
            // two types, the third label becomes a skip button.
            String type = (types != null && i < types.length) ? types[i] : "-1";
            String url = (urls != null && i < urls.length) ? urls[i] : "";
            if (type.equalsIgnoreCase("-1")) continue;

            TextView btn = new TextView(requireContext());
            btn.setText(labels[i]);
            btn.setTextColor(android.graphics.Color.parseColor("#1A1A1A"));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            btn.setTypeface(null, Typeface.BOLD);
            btn.setGravity(android.view.Gravity.CENTER);
            btn.setPadding(dpToPx(24), dpToPx(14), dpToPx(24), dpToPx(14));

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(android.graphics.Color.parseColor("#F5D623"));
            bg.setCornerRadius(dpToPx(28));
            btn.setBackground(bg);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dpToPx(8);
            btn.setLayoutParams(lp);

            final String actionType = type;
            final String actionUrl = url;
            // Each listener keeps its own row's type and URL and the count that was logged when
            // the sheet opened.
            final String capturedCount = promoCountValue;
            btn.setOnClickListener(v -> {
                AnalyticsHelper.getInstance().logPromoEvent(
                        "Promo_Upgrade_Tapped", capturedCount, requireContext());
                // The action runs before dismiss, while the fragment is still attached, because
                // handleAction calls requireContext.
                handleAction(actionType, actionUrl);
                dismiss();
            });

            buttonsContainer.addView(btn);
        }

        // Skip / secondary text buttons (type == "-1")
        for (int i = 0; i < labels.length; i++) {
            String type = (types != null && i < types.length) ? types[i] : "-1";
            // Skip buttons ignore the URL array and only log and dismiss.
            if (!type.equalsIgnoreCase("-1")) continue;

            TextView skip = new TextView(requireContext());
            skip.setText(labels[i]);
            skip.setTextColor(0xFFFFFFFF);
            skip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            skip.setPadding(0, dpToPx(12), 0, dpToPx(8));
            skip.setGravity(android.view.Gravity.CENTER);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dpToPx(8);
            skip.setLayoutParams(lp);

            final String capturedCount = promoCountValue;
            skip.setOnClickListener(v -> {
                AnalyticsHelper.getInstance().logPromoEvent(
                        "Promo_Skip", capturedCount, requireContext());
                dismiss();
            });
            buttonsContainer.addView(skip);
        }
    }

    /**
     * Matches "0", "1" and "2" case-insensitively; any other type does nothing, although the
     * caller still dismisses the sheet.
     */
    private void handleAction(String type, String url) {
        if (type.equalsIgnoreCase("0")) {
            // External link
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the viewer start as its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app can handle the URL, the tap is swallowed silently and the sheet still
            // dismisses.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {}
        } else if (type.equalsIgnoreCase("1")) {
            // Sign up plan
            startActivity(new Intent(requireContext(), SignUpActivityIAP.class));
        } else if (type.equalsIgnoreCase("2")) {
            // Promo code
            android.content.SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
            // For type "2" the URL slot carries the promo code, stored together with a "true"
            // action flag.
            editor.putString("pref_promo_code", url);
            editor.putString("pref_promo_action", "true");
            // commit writes synchronously, so both values are saved before the sign-up screen is
            // started.
            editor.commit();
            startActivity(new Intent(requireContext(), SignUpActivityIAP.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Converts with the screen density and truncates. For example, 24 dp at a density of 2.0 gives
     * 48 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
