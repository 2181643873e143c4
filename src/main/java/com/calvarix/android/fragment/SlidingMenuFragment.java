/*
 * Side-menu fragment that shows an account header above a list of menu rows, with a version and
 * buy footer at the bottom. The header shows name, tier badge, upgrade prompt and a rounded avatar
 * when a user is signed in, and sign-in and sign-up links otherwise. updateTop refreshes both the
 * adapter rows and the header. It runs on view creation, on resume and after every login, logout
 * and preference callback inherited from LoginFragment. Login and logout also refresh again once
 * the token update completes. A local sign-out broadcast, listened for between attach and detach,
 * opens the sign-out dialog.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.derektrauger.library.imaging.BitmapProcessor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuAdapter;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SlidingMenuFragment extends LoginFragment {
	private ListView listView;
	private SideMenuAdapter adapter;
	/**
	 * Built in onCreateView before the first updateTop call, because both avatar loads there pass
	 * it; empty or failed loads fall back to the app icon.
	 */
	private DisplayImageOptions optionsSecond;

	private ImageView userView;
	private TextView name;
	private TextView signUp;
	private TextView signIn;
	private LinearLayout signLayout;
	private TextView memberLevel;
	private TextView upgradeMessage;
    private RelativeLayout buyButton;
	/**
	 * Stays null unless the host activity implements the interface; it is handed to the adapter as
	 * is.
	 */
	private ISaveMapDialogListener saveMapListener;
	private AlertsViewModel alertsViewModel;

	/**
	 * Registers the sign-out receiver here so it is live for the whole attachment; onDetach
	 * removes it before calling super, while a context is still available.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ISaveMapDialogListener) {
			saveMapListener = (ISaveMapDialogListener) activity;
		}

		if (getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(signoutReceiver, new IntentFilter("SIGNOUT_TAPPED"));
		}
	}

	@Override
	public void onDetach() {
		if (getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(signoutReceiver);
		}
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Factory create builds a fresh instance on every onCreate instead of one kept by a
		// ViewModelStore; loginSuccess checks it for null before use.
		alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()).create(AlertsViewModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.fragment_sliding_menu_list, container, false);
		// Inflated with no parent because it becomes a list footer; buyButton and the version text
		// are looked up inside it, not in the main view.
		View versionView = inflater.inflate(R.layout.item_side_menu_version, null);

		// Push the menu content below the status bar
		view.post(() -> {
			WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(view);
			int statusBarHeightFav = (windowInsets != null) ?
					windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top : 0;
			view.setPadding(view.getPaddingLeft(), statusBarHeightFav,
					view.getPaddingRight(), view.getPaddingBottom());
		});

		name = (TypefacedTextView) view.findViewById(R.id.left_menu_name);
		signUp = (TypefacedTextView) view.findViewById(R.id.left_menu_sign_up);
		signIn = (TypefacedTextView) view.findViewById(R.id.left_menu_sign_in);
		signLayout = (LinearLayout) view.findViewById(R.id.left_menu_sign_layout);
		userView = (ImageView) view.findViewById(R.id.user_icon);
		memberLevel = view.findViewById(R.id.menu_level);
		upgradeMessage = view.findViewById(R.id.menu_upgrade);
        buyButton = versionView.findViewById(R.id.buy_button);

		// Caches in memory and on disk, honours EXIF orientation and downsamples by powers of two.
		optionsSecond = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageForEmptyUri(R.drawable.icon)
				.showImageOnFail(R.drawable.icon).cacheInMemory(true)
				.considerExifParams(true).build();

		// The adapter is still null here, so this call only fills the header; list rows are
		// refreshed on later calls such as onResume.
		updateTop();
		listView = (ListView) view.findViewById(R.id.menuList);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The host activity must implement IStartActivityListener, or this cast throws
		// ClassCastException.
		adapter = new SideMenuAdapter(getActivity(), fragmentLoader, (IStartActivityListener) getActivity(), saveMapListener);
		listView.addFooterView(versionView);
		listView.setFooterDividersEnabled(false);
		listView.setAdapter(adapter);
		String versionName = "Not Found";
		// Stays 0 and versionName stays "Not Found" if either package lookup throws, giving "vNot
		// Found(0)"; for name 2.5 and code 120 the footer reads "v2.5(120)".
		int number = 0;
		try {
			String packageVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			number = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
			// Assigned only after both lookups succeed, so a failure on the version code still
			// leaves the fallback name.
			versionName = packageVersionName;
		} catch (Exception ignored) {
			//ignored
		}

		TypefacedTextView versionValue = versionView.findViewById(R.id.valueVersion);
        versionValue.setText("v" + versionName + "(" + String.valueOf(number) + ")");

		versionView.setClickable(false);

		fixBackgroundRepeat(view);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Analytics are logged only when a context exists; the page is then opened with an
				// ACTION_VIEW intent.
				if (getContext() != null) {
					AnalyticsHelper.getInstance().logScreenView("Buy_Weather_Station", getContext());
					AnalyticsHelper.getInstance().logScreenEvent("Buy_Weather_Station", "Buy_Weather_Station", null, null, getContext());
				}
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/buy-tempest")));
            }
        });
		return view;
	}

	/**
	 * Returns the string id of the upgrade prompt for the user's tier, or -1 when no prompt
	 * applies. That covers pro, gold, enterprise, no user, no level name and no context. Plus gets
	 * UpgradePro and every other level gets UpgradePlusPro. Comparisons ignore case.
	 */
	private int getUpgradeMessage() {
		if (getContext() != null) {
			User u = RequestManager.getInstance(getActivity()).getUser();

			if (u != null && u.getMemberLevelName() != null) {
				if (u.getMemberLevelName().equalsIgnoreCase("pro") || u.getMemberLevelName().equalsIgnoreCase("gold")
						|| u.getMemberLevelName().equalsIgnoreCase("enterprise")) {
					return -1;
				} else if (u.getMemberLevelName().equalsIgnoreCase("plus")) {
					return (R.string.UpgradePro);
				} else {
					return (R.string.UpgradePlusPro);
				}
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Turns a menu position into a visible child of the list and passes it to the adapter for
	 * highlighting. The key-to-row table depends on the primary_activity preference, which
	 * defaults to "Fish". Kite maps each key to itself, including 21. Any other value packs the
	 * keys into rows 0 to 7.
	 */
	public void setSelectedRow(int position) {
		if (listView == null) return;

		SparseIntArray positionMap = new SparseIntArray();
		if(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", "Fish").equalsIgnoreCase("kite")) {
			positionMap.put(0, 0);
			positionMap.put(13, 13);
			positionMap.put(2, 2);
			positionMap.put(3, 3);
			positionMap.put(10, 10);
			positionMap.put(20, 20);
			positionMap.put(14, 14);
			positionMap.put(12, 12);
			positionMap.put(21, 21);

		} else {
			positionMap.put(0, 0);
			positionMap.put(13, 1);
			positionMap.put(2, 2);
			positionMap.put(3, 3);
			positionMap.put(10, 4);
			positionMap.put(20, 5);
			positionMap.put(14, 6);
			positionMap.put(12, 7);
		}
		Log.d("last save current ", "setcurrenthighlidedview " + position);
		// For example, with a non-kite preference, position 20 maps to row 5; if row 2 is first
		// visible, child 3 is fetched. SparseIntArray returns 0 for unmapped keys, and getChildAt
		// returns null when the index falls outside the visible children.
		View view = listView.getChildAt(positionMap.get(position) - listView.getFirstVisiblePosition());
		adapter.setCurrentHighlidedView(view, position);
	}

	public void updateTop() {
		if (adapter != null) {
			adapter.initItems();
			adapter.notifyDataSetChanged();
			Log.d("last save current ", "dataset changed " );


		}

		// A fragment that is not added also enters this branch and returns at once, so no view is
		// touched while detached; the signed-in layout needs both a user and isSignedIn.
		if (!isAdded() || (RequestManager.getInstance(getActivity()).getUser() != null && RequestManager.getInstance(getActivity()).isSignedIn())) {
			if (!isAdded() || getContext() == null) {
				return;
			}

			signLayout.setVisibility(View.GONE);
			name.setVisibility(View.VISIBLE);
			memberLevel.setVisibility(View.VISIBLE);
			upgradeMessage.setVisibility(View.VISIBLE);

			// -1 means no prompt applies, so the text is cleared and hidden; otherwise the value
			// is a string resource id.
			if (getUpgradeMessage() == -1) {
                upgradeMessage.setText("");
				upgradeMessage.setVisibility(View.GONE);
            } else {
				upgradeMessage.setVisibility(View.VISIBLE);
				upgradeMessage.setText(getUpgradeMessage());
			}

			User user = RequestManager.getInstance(getActivity()).getUser();
			// Temporary accounts (made for a purchase, with this domain) show "Not Set" instead of
			// the raw value.
			if (user.getUsername().contains("android.appmail.example")) {
				name.setText("Not Set");
			} else {
				name.setText(String.format("%s", user.getUsername()));
			}
			memberLevel.setText(user.getMemberLevelName());


			// Badge colour: plus gets its own drawable, pro, enterprise and gold share one, and
			// any other level name gets the white one.
			if (getContext() != null) {
				if ("plus".equalsIgnoreCase(user.getMemberLevelName())) {
					memberLevel
							.setBackgroundResource(R.drawable.rounded_rectangle_plus);
				} else if ("pro".equalsIgnoreCase(user.getMemberLevelName())
						|| "enterprise".equalsIgnoreCase(user.getMemberLevelName())
						|| "gold".equalsIgnoreCase(user.getMemberLevelName())
						) {
					memberLevel
							.setBackgroundResource(R.drawable.rounded_rectangle_pro);
				} else {
					memberLevel
							.setBackgroundResource(R.drawable.rounded_rectangle_white);
				}
			}


			// Cleared before the asynchronous load so the previous image is not left showing while
			// the new one arrives.
			userView.setImageDrawable(null);

			// The avatar URL uses the MD5 hex of the trimmed email. Both sides of the requested
			// size are the action bar height. The d=404 parameter makes the service answer 404
			// when no avatar exists, which lands in onLoadingFailed.
			ImageLoader.getInstance().loadImage(String.format("https://www.gravatar.com/avatar/%s?s=80&d=404", md5(user.getEmail().trim())),
					new ImageSize((int) getResources().getDimension(R.dimen.action_bar_height), (int) getResources().getDimension(R.dimen.action_bar_height)),
					optionsSecond, new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri, View view,
													  Bitmap loadedImage) {
							// Callbacks can arrive after detach; the check keeps requireContext
							// and getResources from throwing, and corners are rounded with radius
							// 8.
							if(getContext() != null) {
								BitmapProcessor bp = new BitmapProcessor(requireContext());
								BitmapDrawable bd = bp.getRoundedCorners(new BitmapDrawable(getResources(), loadedImage), 8);

								userView.setImageDrawable(bd);
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
													FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							if(getContext() != null) {
								userView.setImageResource(R.drawable.icon);
							}
						}
					});






		} else {
			// Signed-out layout: only the sign links stay visible, and a bundled image is loaded
			// through the same loader and options.
			signLayout.setVisibility(View.VISIBLE);
			memberLevel.setVisibility(View.GONE);
			name.setVisibility(View.GONE);
			upgradeMessage.setVisibility(View.GONE);
			userView.setImageDrawable(null);

			if (isAdded() && getContext() != null) {
				ImageLoader.getInstance().loadImage("drawable://2131231136",
						new ImageSize((int) getResources().getDimension(R.dimen.action_bar_height), (int) getResources().getDimension(R.dimen.action_bar_height)),
						optionsSecond, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (getContext() != null) {
									BitmapProcessor bp = new BitmapProcessor(requireContext());
									BitmapDrawable bd = bp.getRoundedCorners(new BitmapDrawable(getResources(), loadedImage), 8);

									userView.setImageDrawable(bd);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);
								userView.setImageResource(R.drawable.icon);
							}
						});

			}


			// Listeners are set again on each signed-out refresh: sign up opens SettingsFragment
			// through the fragment loader, and sign in opens the dialog.
			signUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentLoader.replaceFragment(new SettingsFragment());
				}
			});
			signIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSignInDialog();
				}
			});
		}
	}

	/**
	 * Produces lowercase hex with two characters per byte, 32 in all; for a byte of -1, 0xFF & -1
	 * gives 255 and then "ff". The bytes use the platform default charset. It returns an empty
	 * string only if MD5 is unavailable.
	 */
	public String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	private BroadcastReceiver signoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			createSignOutdialog();
		}
	};


	public SideMenuAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Starts the alerts location sign-in, requests a token update that refreshes the header when
	 * done, and refreshes immediately. It reloads SettingsFragment if that fragment fills
	 * R.id.root. It then broadcasts WF_LOGIN_SUCCESS; requireActivity throws if the fragment is
	 * detached.
	 */
	@Override
	public void loginSuccess() {
		if (getActivity() != null && alertsViewModel != null) {
			AlertsManagerKt.getLocationAndSignIn(getActivity(), alertsViewModel);
		}

		LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
			@Override
			public void onComplete() {
				updateTop();
			}
		});

		hideProgressBar();
		updateTop();
		Fragment fragment = getFragmentManager().findFragmentById(R.id.root);
		if (fragment instanceof SettingsFragment) {
			((SettingsFragment) fragment).loadPreferencesData();
		}

		Intent intent = new Intent("WF_LOGIN_SUCCESS");
		LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
	}

	@Override
	public void loginFailed() {
		hideProgressBar();
		updateTop();
	}

	/**
	 * The same WF_LOGIN_SUCCESS action is sent, but only after the token update completes, while
	 * the header is also refreshed right away.
	 */
	@Override
	public void logoutSuccess() {

		LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
			@Override
			public void onComplete() {
				updateTop();
				Intent intent = new Intent("WF_LOGIN_SUCCESS");
				LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
			}
		});

		hideProgressBar();
		updateTop();

	}

	@Override
	public void loadPreferencesData() {
		hideProgressBar();
		updateTop();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateTop();
	}
}
