/*
 * Shows the alerts menu, with one entry that opens the active alerts and one that opens all alerts
 * for editing. onCreateView inflates the layout, adjusts the shared action bar for this screen
 * when a holder exists, and then wires click listeners that swap in a new fragment through
 * replaceFragment.
 */
package com.calvarix.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvarix.android.R;
import com.calvarix.android.widgets.TypefacedButton;

public class AlertsMenuFragment extends BaseFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater.inflate(R.layout.fragment_alerts_menu, container, false);

		// The holder may be null, so the bar is changed only when present; the menu button and the
		// Alerts title are shown, while search, filler and location are hidden but still take up
		// space.
		if (actionBarHolder != null)
		{
			actionBarHolder.btnMenu.setVisibility(View.VISIBLE);
			actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
			actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
			actionBarHolder.btnLocation.setVisibility(View.INVISIBLE);
			actionBarHolder.title.setText(R.string.Alerts);
			actionBarHolder.title.setVisibility(View.VISIBLE);
		}

		LinearLayout activeAlerts = (LinearLayout) v.findViewById(R.id.active_alerts);
		LinearLayout editAlerts = (LinearLayout) v.findViewById(R.id.edit_alerts);
		
		Button activeAlertsButton = (TypefacedButton) v.findViewById(R.id.active_alerts_button);
		Button editAlertsButton = (TypefacedButton) v.findViewById(R.id.edit_alerts_button);
		
		// Each row and the button inside it get their own listener, so tapping either opens the
		// same screen, and every tap creates a fresh fragment instance.
		activeAlertsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				replaceFragment(new ActiveAlertsFragment());
			}
		});
		editAlertsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				replaceFragment(new AllAlertsFragment());
			}
		});
		activeAlerts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				replaceFragment(new ActiveAlertsFragment());
			}
		});
		editAlerts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				replaceFragment(new AllAlertsFragment());
			}
		});
		
		
		return v;
	}

}
