/*
 * Renders each Alert as a list row showing its name, speed range, trigger, check frequency,
 * enabled icon and direction icon. getView inflates a row only when no recycled view is passed in,
 * caches the child views in a ViewHolder stored as the row's tag, and then fills them from the
 * alert at that position. Speeds are treated as mph and converted to the unit in the
 * wind_speed_unit preference. The list passed to the constructor is shared with the superclass and
 * returned by getItems.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvarix.android.data.Alert;

import java.util.ArrayList;

public class AllAlertsAdapter extends ArrayAdapter<Alert> {
	
	private ArrayList<Alert> items;
    private Context context;
    /**
     * Reassigned on every getView call, so it refers only to the row being bound at that moment.
     */
    private ViewHolder holder;
    private int viewResource;
	
	public AllAlertsAdapter(Context context, int textViewResourceId, ArrayList<Alert> items) {
        super(context, textViewResourceId, items);
        
        this.context = context;
        this.items = items;
        this.viewResource = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        Alert i = items.get(position);
        String unit = "";
        
        // A new row is inflated without a parent and its holder is attached as a tag; a recycled
        // row gets its holder back from the tag instead of being looked up again.
        if (v == null) {
        	LayoutInflater vi = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	v = vi.inflate(viewResource, null);
        	holder = new ViewHolder();
        	holder.name = (TextView) v.findViewById(R.id.alertName);
        	holder.enabled = (ImageView)v.findViewById(R.id.enabledIndicator);
        	holder.threshold = (TextView) v.findViewById(R.id.alertWindThreshold);
        	holder.trigger = (TextView) v.findViewById(R.id.alertWindTrigger);
        	holder.frequency = (TextView) v.findViewById(R.id.alertFrequency);
        	holder.direction = (ImageView)v.findViewById(R.id.directionIndicator);
        	v.setTag(holder);
        } else {
        	holder = (ViewHolder) v.getTag();
        }

        holder.name.setText(String.valueOf(i.getAlertName()));
        // Read for each row; "mph" is the default.
        unit = PreferenceManager.getDefaultSharedPreferences(context).getString("wind_speed_unit", "mph");
        String max = "any " + unit;
        
        // ANY is shown as "any" plus the unit; otherwise the maximum is converted from mph, giving
        // for example "5 unit - any unit".
        if (i.getWindMax() != AlertWindSpeedDialog.ANY) {
        	int maxValue = Util.convertSpeed("mph", unit, i.getWindMax());
        	max = maxValue + " " + unit;
        }

        holder.threshold.setText(Util.convertSpeed("mph", unit, i.getWindMin()) + " " + unit +
                " - " + max);

        // A trigger of 1 means average and any other value means gust, matching the codes
        // AlertWindSpeedDialog returns.
        if (i.getTrigger() == 1)
        	holder.trigger.setText(context.getString(R.string.Average));
        else
        	holder.trigger.setText(context.getString(R.string.Gust));
        
        String freq;
        int intervalInMinutes = i.getFrequency();
        
        // The frequency is in minutes: values above 60 and below 1440 become whole hours by
        // integer division (150 gives 2 Hours), 1440 or more gives once a day, and 60 or less
        // stays in minutes.
        if (intervalInMinutes > 60 && intervalInMinutes < 1440) {
            freq = getContext().getString(R.string.Every) + " " + (intervalInMinutes / 60) + " Hours";
        } else if (intervalInMinutes >= 1440){
            freq = getContext().getString(R.string.OnceADay);
        } else {
            freq = getContext().getString(R.string.Every) + " " + intervalInMinutes + " " +
                    getContext().getString(R.string.AlertsMinutes);
        }
        
        holder.frequency.setText(freq);
        
    	holder.enabled.setScaleType(ImageView.ScaleType.FIT_XY);
    	
        // The icon bitmap is decoded from resources again on every bind.
        if (i.isEnabled()) {
        	holder.enabled.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource
                    (context.getResources(), R.drawable.alerts_enabled)));
        } else {
			holder.enabled.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource
                    (context.getResources(), R.drawable.alerts_disabled)));
        }

        holder.direction.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.direction.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource
                (context.getResources(), R.drawable.indicator)));
        
        return v;
	}

    /** Converts from double to nearest meaningful integer. */
    public static int doubleToInt(double d) {
        // Rounds half up after narrowing to float; for example 2.5 gives 3 and -2.5 gives -2.
        return Math.round((float) d);
    }
    
	public static class ViewHolder {
		public TextView name;
        public TextView threshold;
        public TextView trigger;
        public TextView frequency;
        public ImageView direction;
        public ImageView enabled;
	}
	
	/**
	 * Returns the same list object that was passed to the constructor.
	 */
	public ArrayList<Alert> getItems() {
		return items;
	}
}
