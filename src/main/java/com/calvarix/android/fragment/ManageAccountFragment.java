/*
 * Builds the account-management settings list on the adapter and list view inherited from
 * SettingFragment. fillAdapter reads the current user from RequestManager. For an email containing
 * appmail.example, it adds an Update Email row and a header card showing the address, ahead of the
 * three fixed rows. Change notifications are held off while rows are added and fired once at the
 * end.
 */
package com.calvarix.android.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;
import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;

public class ManageAccountFragment extends SettingFragment {

	public ManageAccountFragment() {
		// Passes the title string resource to SettingFragment.
		super(R.string.ManageAccount);
	}
	
	@Override
	protected void initializeAdapter() {
		// Assigns the inherited adapter field that fillAdapter then fills.
		adapter = new SettingsAdapter(getActivity(), "manage_account", "", this);
	}
	
	@Override
	protected void fillAdapter() {
		// With auto-notify off, adding rows does not redraw the list; notifyDataSetChanged at the
		// end redraws it once.
		adapter.setNotifyOnChange(false);
		
		// With no user, only the three fixed rows appear.
		User currentUser = RequestManager.getInstance(getActivity()).getUser();
		if(currentUser != null) {
			String email = currentUser.getEmail();
			// Only an email containing "appmail.example" gets the Update Email row and the header
			// showing it as a temporary email. Other accounts see just the three rows below.
			if(email != null && email.contains("appmail.example")) {
				adapter.add(new SettingsAdapter.SettingItem("Update Email", "Update Email"));
				addEmailHeader(email);
			}
		}
		// Each item uses the same string for both constructor arguments.
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.DeleteAccount), getString(R.string.DeleteAccount)));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.ResetPassword), getString(R.string.ResetPassword)));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.ManageSubscriptions), getString(R.string.ManageSubscriptions)));
		adapter.notifyDataSetChanged();		
	}
	
	/**
	 * Builds a rounded dark card with a grey label above the address and adds it as a list header.
	 * The header carries null data and isSelectable false, so tapping it does nothing.
	 */
	private void addEmailHeader(String email) {
		int hPad = dpToPx(16);
		int vPad = dpToPx(14);
		int outerPad = dpToPx(20);
		dpToPx(12);
		int titleMarginTop = dpToPx(6);
		int bottomPad = dpToPx(8);

		// Outer wrapper with padding around the email box
		LinearLayout wrapper = new LinearLayout(getActivity());
		wrapper.setOrientation(LinearLayout.VERTICAL);
		// The wrapper gets 16 dp on top (from hPad), 20 dp on each side and 8 dp below.
		wrapper.setPadding(outerPad, hPad, outerPad, bottomPad);

		LinearLayout emailBox = new LinearLayout(getActivity());
		emailBox.setOrientation(LinearLayout.VERTICAL);
		emailBox.setPadding(hPad, vPad, hPad, vPad);
		GradientDrawable ebBg = new GradientDrawable();
		ebBg.setColor(Color.parseColor("#1F1F1F"));
		// 12 dp corner radius, converted to pixels like the paddings.
		ebBg.setCornerRadius(dpToPx(12));
		emailBox.setBackground(ebBg);

		TextView tabLabel = new TextView(getActivity());
		tabLabel.setText("Temporary Email");
		tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		tabLabel.setTextColor(Color.GRAY);

		TextView emailText = new TextView(getActivity());
		emailText.setText(email);
		emailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		emailText.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Leaves a 6 dp gap between the label and the address.
		emailParams.topMargin = titleMarginTop;
		emailText.setLayoutParams(emailParams);

		emailBox.addView(tabLabel);
		emailBox.addView(emailText);
		wrapper.addView(emailBox);

		list.addHeaderView(wrapper, null, false);
	}

	/**
	 * Converts dp to pixels with the current display metrics, truncating the result. For example,
	 * 16 dp on a 3x display gives 48 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}
}
