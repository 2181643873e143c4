/*
 * Shows BrowserData items as single text rows with an optional left icon, reusing recycled row
 * views through a view holder kept in each row's tag. The constructor starts with an empty list
 * and layout id 0, because getView inflates item_browser itself; items come in through the
 * inherited ArrayAdapter methods.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvarix.android.data.BrowserData;

public class BrowserAdapter extends ArrayAdapter<BrowserData> {

	private LayoutInflater mLayoutInflater;

	public BrowserAdapter(Context context) {
		super(context, 0);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DataHolder holder = null;
		// Inflate the row and look up its TextView only for a new row; a recycled row reuses the
		// holder stored in its tag.
		if(convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_browser, parent, false);
			holder = new DataHolder();
			holder.title = (TextView) convertView.findViewById(R.id.browserTitle);
			convertView.setTag(holder);
		} else {
			holder = (DataHolder) convertView.getTag();
		}
		BrowserData item = getItem(position);
		holder.title.setText(item.getName());
		if(item.getIcon() != null) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		} else {
			// Clears any icon left on a recycled row.
			holder.title.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
		}

		// A row whose text equals the Cancel string is centred. Other rows are reset to left
		// alignment so that a recycled row does not keep the centring.
		if (getContext().getString(R.string.Cancel).equals(holder.title.getText())) {
			holder.title.setGravity(Gravity.CENTER);
		} else {
			holder.title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}

		return convertView;
	}

	private class DataHolder {
		public TextView title;
	}
}
