/*
 * Hosts a WebView with JavaScript and DOM storage enabled and keeps every link load inside it.
 * From attach to detach, the fragment listens for the local broadcasts "WF_LOGIN_REQ" and
 * "WF_UPGRADE_REQ". A login request opens the login dialog. An upgrade request opens a dialog
 * whose buttons lead either to login or to the sign-up screen. A successful login reloads the page
 * and runs the alerts sign-in with the fragment's AlertsViewModel.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvarix.android.DialogUtils;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;

public class SimpleWebViewFragment extends BaseSpotPagerFragment {
	private AlertsViewModel alertsViewModel;
	WebView webView;
	SharedPreferences preferences;
	User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view model is built through the application factory and is later passed to the
		// alerts sign-in after login.
		alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()).create(
				AlertsViewModel.class
		);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A new WebView is built for each view creation and destroyed in onDestroyView.
		webView = new WebView(getContext());

		webView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);

		RequestManager req = RequestManager.getInstance(getContext());
		user = req.getUser();
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		// Every navigated URL is loaded into this same WebView, and returning true tells the
		// WebView the load has been handled here.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		return webView;
	}

	private IAuthentificationListener authentificationListener = new IAuthentificationListener() {
		@Override
		public void loginSuccess() {
			// The view may already be destroyed when login finishes, so the reload is skipped once
			// webView is null or the fragment is detached.
			if (webView != null && isAdded()) {
				webView.reload();
			}
			if (getActivity() != null) {
				AlertsManagerKt.getLocationAndSignIn(getActivity(), alertsViewModel);
			}

		}

		@Override
		public void logoutSuccess() {
		}

		@Override
		public void loginFailed() {

		}

		@Override
		public void loadPreferencesData() {

		}
	};

	/**
	 * The broadcast's extras are not read; receiving the action alone is enough.
	 */
	private BroadcastReceiver signInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any "WF_LOGIN_REQ" broadcast opens the login dialog.
			DialogUtils.showLoginDialog(getActivity(), authentificationListener);
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registered in onAttach and unregistered in onDetach, so both receivers stay active while
		// the view is recreated. Field initializers have already created them by this point, even
		// though upgradeReceiver is declared below.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(signInReceiver,
				new IntentFilter("WF_LOGIN_REQ"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(upgradeReceiver,
				new IntentFilter("WF_UPGRADE_REQ"));
	}

	private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DialogUtils.showUpgradeRequiredDialog(getActivity(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Positive leads to login and neutral opens sign-up; any other button only
					// closes the dialog.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						DialogUtils.showLoginDialog(getActivity(), authentificationListener);
					} else if (which == DialogInterface.BUTTON_NEUTRAL) {
						startActivity(new Intent(getActivity(), SignUpActivityIAP.class));
					}
				}
			});
		}
	};

	@Override
	public void onDestroyView() {
		// Stops and destroys the WebView, then clears the field so later login callbacks do not
		// touch it.
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(signInReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(upgradeReceiver);
	}
}
