/*
 * Base for single-choice settings screens. It inflates a shared layout and restyles the toolbar
 * with a centered title and a back chevron. It then lets the subclass build and fill the list
 * adapter. Subclasses supply only the title resource and the two adapter hooks. Choosing a setting
 * routes to the activity's back handling.
 */
package com.calvarix.android.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

abstract public class SettingFragment extends BaseFragment implements
		SettingsAdapter.IOnSettingClickedListener, IResumable {
	/**
	 * The list and adapter are assigned in onCreateView, so they are null until the view is
	 * created.
	 */
	protected ListView list;
	protected SettingsAdapter adapter;
	private int title;

	/**
	 * title is a string resource id that is passed straight to setText.
	 */
	protected SettingFragment(int title) {
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.fragment_setting, container, false);

		View toolbarContainer = fragmentView.findViewById(R.id.toolbar_container);
		CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(requireContext(), toolbarContainer);

		TextView titleView = new TextView(requireContext());
		titleView.setText(title);
		titleView.setTextColor(ContextCompat.getColor(requireContext(), com.calvarix.android.R.color.brand_accent_color));
		titleView.setTextSize(16f);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setSingleLine(true);
		titleView.setGravity(Gravity.CENTER);
		toolbarHelper.setCenterView(titleView);

		// The toolbar's hamburger button is reused as a back button by swapping its icon and tint.
		ImageButton backButton = toolbarContainer.findViewById(R.id.toolbar_hamburger);
		backButton.setImageResource(com.calvarix.android.R.drawable.chevron_left);
		backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		backButton.setPadding(4, 4, 4, 4);
		backButton.setColorFilter(ContextCompat.getColor(requireContext(), com.calvarix.android.R.color.brand_accent_color));
		// Pops only when the parent manager has a back stack entry; otherwise the tap does
		// nothing.
		toolbarHelper.setHamburgerClickListener(v -> {
			if (getParentFragmentManager().getBackStackEntryCount() > 0) {
				getParentFragmentManager().popBackStack();
			}
		});

		// The logo card is optional in the toolbar layout, so it is hidden only when present.
		View logoCard = toolbarContainer.findViewById(R.id.toolbar_logo_card);
		if (logoCard != null) {
			logoCard.setVisibility(View.GONE);
		}
		list = fragmentView.findViewById(R.id.listSettings);
		// initializeAdapter must assign adapter before setAdapter, and fillAdapter runs after it,
		// so subclasses add items to an adapter already bound to the list.
		initializeAdapter();
		list.setAdapter(adapter);
		fillAdapter();

		fixBackgroundRepeat(fragmentView);
		return fragmentView;
	}

	@Override
	public void onSettingClicked() {
		// Selecting a setting sends the activity a back press.
		getActivity().onBackPressed();
	}

	protected abstract void initializeAdapter();
	protected abstract void fillAdapter();

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void resume() {
	}
}
