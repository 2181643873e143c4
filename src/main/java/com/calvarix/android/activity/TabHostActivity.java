/*
 * Hosts five tab fragments under a bottom navigation bar and switches between them by hiding the
 * visible one and adding or showing the target, so each tab keeps its state while the activity
 * lives. Fragments are created lazily and cached in fields, and activeFragment records which one
 * to hide on the next switch. The selected tab id is saved in onSaveInstanceState. On recreation,
 * every restored fragment is removed before the saved tab is loaded again, because the cache
 * fields start out null and would otherwise stack new instances on top of the restored ones.
 */
package com.calvarix.android.activity;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calvarix.android.R;
import com.calvarix.android.fragment.AlertsHistoryFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.TabSearchFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WindListFragment;

public class TabHostActivity extends AppCompatActivity {

	private static final String KEY_SELECTED_TAB = "selected_tab_id";
	private BottomNavigationView bottomNavigationView;
	private FrameLayout fragmentContainer;
	private Fragment windListFragment;
	private Fragment mapFragment;
	private Fragment favoritesFragment;
	private Fragment alertsFragment;
	private Fragment searchFragment;
	private Fragment activeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_host);

		bottomNavigationView = findViewById(R.id.bottom_navigation);
		fragmentContainer = findViewById(R.id.tab_fragment_container);

		// RenderEffect exists only from API 31 (S); older devices get an unblurred bar. The blur
		// radius is 40 px on both axes, with edges clamped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			RenderEffect blurEffect = RenderEffect.createBlurEffect(40f, 40f, Shader.TileMode.CLAMP);
			bottomNavigationView.setRenderEffect(blurEffect);
		}

		// The map tab is used on first launch and also when a restored bundle lacks the key.
		int defaultTabId = R.id.tab_map;
		if (savedInstanceState != null) {
			defaultTabId = savedInstanceState.getInt(KEY_SELECTED_TAB, R.id.tab_map);
		}

		if (savedInstanceState == null) {
			loadFragment(defaultTabId);
		} else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			for (Fragment fragment : fragmentManager.getFragments()) {
				// commitNow finishes each removal synchronously, so the container is empty before
				// loadFragment adds fresh instances from the null cache fields.
				fragmentManager.beginTransaction().remove(fragment).commitNow();
			}
			loadFragment(defaultTabId);
		}
		// This runs before the listener is attached, so this selection does not call loadFragment
		// a second time.
		bottomNavigationView.setSelectedItemId(defaultTabId);

		bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				// Returning false for an unknown id tells the bar not to mark that item as
				// selected.
				return loadFragment(item.getItemId());
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SELECTED_TAB, bottomNavigationView.getSelectedItemId());
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// loadFragment never adds a back stack entry, so back does not undo tab switches; it pops
		// an entry if one exists and otherwise leaves the activity.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns the cached fragment for a menu id, creating it on first request, or null for an id
	 * outside the five tabs.
	 */
	private Fragment getOrCreateFragment(int itemId) {
		if (itemId == R.id.tab_windlist) {
			if (windListFragment == null) {
				windListFragment = new WindListFragment();
			}
			return windListFragment;
		} else if (itemId == R.id.tab_map) {
			if (mapFragment == null) {
				mapFragment = new UniversalMapFragment();
			}
			return mapFragment;
		} else if (itemId == R.id.tab_favorites) {
			if (favoritesFragment == null) {
				favoritesFragment = new FavoriteListFragment();
			}
			return favoritesFragment;
		} else if (itemId == R.id.tab_alerts) {
			if (alertsFragment == null) {
				alertsFragment = new AlertsHistoryFragment();
			}
			return alertsFragment;
		} else if (itemId == R.id.tab_search) {
			if (searchFragment == null) {
				searchFragment = new TabSearchFragment();
			}
			return searchFragment;
		}
		return null;
	}

	/**
	 * Returns false, with no transaction, for an unknown id. The commit is asynchronous, but
	 * activeFragment is updated at once, so a quick second tap hides the right fragment.
	 * Reselecting the current tab queues hide then show on the same fragment, which leaves it
	 * visible.
	 */
	private boolean loadFragment(int itemId) {
		Fragment targetFragment = getOrCreateFragment(itemId);
		if (targetFragment == null) {
			return false;
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (activeFragment != null) {
			transaction.hide(activeFragment);
		}
		if (!targetFragment.isAdded()) {
			transaction.add(R.id.tab_fragment_container, targetFragment);
		} else {
			transaction.show(targetFragment);
		}
		transaction.commit();
		activeFragment = targetFragment;
		return true;
	}
}
