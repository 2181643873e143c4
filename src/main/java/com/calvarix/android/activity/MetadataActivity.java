/*
 * Shows source metadata for a spot, using the spotName extra as the title and filling the
 * metadata_top template with the spot's source message and the saved wind speed unit, which
 * defaults to mph. The intent must carry extras, since getExtras is dereferenced. getAppStateKey
 * returns 0.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.calvarix.android.R;
import com.calvarix.android.widgets.TypefacedTextView;

public class MetadataActivity extends CalvaRixActivity
{

	private TypefacedTextView mMetadata;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metadata_activity);
		setMarginToTitle();
		setTitle(this.getIntent().getExtras().getString("spotName"));

		mMetadata = (TypefacedTextView) this.findViewById(R.id.metadata);
		String metadataFormat = this.getResources().getString(R.string.metadata_top);

		String spotSource = this.getIntent().getExtras().getString("spotSourceMessage");
		String units = PreferenceManager.getDefaultSharedPreferences(this).getString("wind_speed_unit",
			"mph");

		// The template's placeholders are filled in order, the source message first and the unit
		// second.
		String text = String.format(metadataFormat, spotSource, units);
		mMetadata.setText(text);
	}

	@Override
	int getAppStateKey()
	{
		return 0;
	}

}
