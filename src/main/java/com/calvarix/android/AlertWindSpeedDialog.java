/*
 * Lets the user pick a minimum and a maximum wind speed and an average-or-gust trigger for an
 * alert, then returns them as result extras. Two single-choice lists hold whole speeds from 0 up
 * to a unit-converted limit; the maximum list also has an extra "Any" row at the top. minValue and
 * maxValue are the shared state: intent extras set them first, saved state overrides them, row
 * taps change them, updateSpeedText shows them, and OK returns them. A minimum value equals its
 * row index, while a maximum value is its row minus one, or ANY for row 0.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class AlertWindSpeedDialog extends Activity {
    /**
     * Sentinel for "no maximum": stored in maxValue, returned as the maximum, shown as the Any
     * label, and mapped to row 0 of the maximum list.
     */
    public static final int ANY = 9999;

    /**
     * 0 is Activity.RESULT_CANCELED, so the result counts as canceled unless OK replaces it.
     */
    public static final int RESULT_CODE = 0;

    /**
     * These keys are used both for reading the caller's values and for writing the result intent.
     */
    public static final String EXTRA_MIN_VALUE = "alertMinThreshold";
    public static final String EXTRA_MAX_VALUE = "alertMaxThreshold";
    public static final String EXTRA_AVG_TRIGGER = "alertTrigger";
    
    public static final String RESULT_TYPE = "type";
    public static final String RESULT_MINIMUM = "min";
    public static final String RESULT_MAXIMUM = "max";

    private ArrayList<String> minimumList;
    private ArrayList<String> maximumList;

    /**
     * Without extras or saved state both stay 0, which is row 0 of the minimum list and the speed
     * 0 on the maximum side.
     */
    private int minValue;
    private int maxValue;

    private ListView mListViewMin;
    private ListView mListViewMax;
    private AlertWindSpeedDialogAdapter	mAdapterMin;
    private AlertWindSpeedDialogAdapter	mAdapterMax;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_wind_speed);

        // Grab the passed extras.
        if (getIntent().getExtras() != null) {
            // getInt gives 0 for a missing key.
            minValue = getIntent().getExtras().getInt(EXTRA_MIN_VALUE);
            maxValue = getIntent().getExtras().getInt(EXTRA_MAX_VALUE);
        }

        // Saved state wins over the extras; these keys must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            minValue = savedInstanceState.getInt("minValue");
            maxValue = savedInstanceState.getInt("maxValue");
        }

        // Set default result is 'canceled'
        setResult(RESULT_CODE);

        // The caller's trigger picks the radio button; 2 is gust, anything else average.
        if (getIntent().getIntExtra(EXTRA_AVG_TRIGGER, 1) == 2) {
            ((RadioButton) findViewById(R.id.AlertWindSpeedRadioGust)).setChecked(true);
        }

        mListViewMin = (ListView) findViewById(R.id.AlertWindSpeedList);
        mListViewMax = (ListView) findViewById(R.id.AlertWindSpeedList2);

        mListViewMin.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapterMin = new AlertWindSpeedDialogAdapter(this,
                R.layout.wind_speed_list_item,
                generateMinimumSpeedList()
                );

        mListViewMin.setAdapter(mAdapterMin);

        mListViewMax.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mAdapterMax = new AlertWindSpeedDialogAdapter(this,
                R.layout.wind_speed_list_item,
                generateMaximumSpeedList()
                );

        mListViewMax.setAdapter(mAdapterMax);
        
        mListViewMin.setOnItemClickListener(mOnMinimumItemClickListener);
        mListViewMax.setOnItemClickListener(mOnMaximumItemClickListener);

        // If the OK button of the wind speed dialog is clicked.
        findViewById(R.id.AlertWindSpeedButtonOK).setOnClickListener(new View.OnClickListener() {
            /** {@inheritDoc} */
            public void onClick(View v) {
                // The result holds maxValue (possibly ANY), minValue, and a trigger of 1 when the
                // average radio is checked or 2 otherwise, which is the same code read from the
                // intent above.
                Intent resultIntent = new Intent();

                if (maxValue != 9999)
                    resultIntent.putExtra(EXTRA_MAX_VALUE, maxValue);
                else
                    resultIntent.putExtra(EXTRA_MAX_VALUE, maxValue);

                resultIntent.putExtra(EXTRA_MIN_VALUE, minValue);

                // Finish the activity and pass back the minimum and maximum
                // values if they made a selection.
                if (((RadioButton) findViewById(R.id.AlertWindSpeedRadioAvg)).isChecked())
                    resultIntent.putExtra(EXTRA_AVG_TRIGGER, 1);
                else
                    resultIntent.putExtra(EXTRA_AVG_TRIGGER, 2);

                setResult(AlertWindSpeedDialog.RESULT_OK, resultIntent);
                finish();
            }
        });

        // Labels are filled from the current values before any row is highlighted.
        updateSpeedText();
        
        if(savedInstanceState == null) {
        	// Example: minValue 12 highlights row 12 of the minimum list.
        	setSelectedRowMin(minValue);
            // The maximum list has "Any" at row 0, so speed v sits at row v+1; for example, 10 is
            // row 11, and ANY is row 0.
            setSelectedRowMax(maxValue == ANY ? 0 : maxValue + 1);
        } else {
        	setSelectedRowMin(minValue);
            setSelectedRowMax(maxValue == ANY ? 0 : maxValue + 1);
        }
        
        // Asking the parent not to intercept keeps the gesture inside the list; returning false
        // still lets the list handle the touch itself.
        mListViewMin.setOnTouchListener(new View.OnTouchListener() {  
            
           @Override
           public boolean onTouch(View v, MotionEvent event) {  
        	 v.getParent().requestDisallowInterceptTouchEvent(true);  
              return false;  
           }  
        });  
        mListViewMin.setSelector(R.drawable.listselector);
        
        mListViewMax.setOnTouchListener(new View.OnTouchListener() {  
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {  
         	 v.getParent().requestDisallowInterceptTouchEvent(true);  
               return false;  
            }  
         });  
        mListViewMax.setSelector(R.drawable.listselector);
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps picks made since the start so that a recreation restores them instead of the
        // intent's values.
        super.onSaveInstanceState(outState);

        outState.putInt("minValue", minValue);
        outState.putInt("maxValue", maxValue);
    }

    /** Generates a list of selectable speed options to present to the user.
     *
     * @return A list of values representing the possible speeds displayable as a
     * string according to the user's preferences.
     */
    private ArrayList<String> generateSpeedList() {
        // Grab the speed unit.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The unit falls back to "mph" when no preference is set; updateSpeedText reads it the
        // same way.
        String speedUnit = pref.getString("wind_speed_unit", "mph");

        // Convert the default maximum speed of 45 MPH to the current speed unit.
        int max = Util.convertSpeed(Util.MILES_PER_HOUR, speedUnit, 45);

        // Generate the list of possible selectable speeds.
        ArrayList<String> list = new ArrayList<String>();

        // The bound is inclusive, so the list has max+1 rows; for example, a converted limit of 72
        // gives rows 0 to 72, 73 entries, each shaped like "12 " plus the unit label.
        for (int i=0; i<=max; i++) {
            list.add(String.format("%d %s", i, Util.prettySpeed(speedUnit)));
        }

        return list;
    }

    /** Generates a list of possible minimum speed options. */
    private ArrayList<String> generateMinimumSpeedList() {
        // Each call builds a new list and also stores it in minimumList.
        return minimumList = generateSpeedList();
    }

    /** Generates a list of possible maximum speed options including
     * the option to say 'Any'.
     */
    private ArrayList<String> generateMaximumSpeedList() {
        // Fetches a fresh list, separate from the one the minimum adapter already holds, so
        // inserting Any does not shift the minimum rows.
        maximumList = generateMinimumSpeedList();
        // Inserting at index 0 moves every speed down one row, so speed v sits at row v+1.
        maximumList.add(0, getString(R.string.Any));
        return maximumList;
    }
    
    AdapterView.OnItemClickListener mOnMinimumItemClickListener =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			setSelectedRowMin(position);
			// The row index is the speed itself, because the minimum list starts at 0 with no
			// extra row.
			minValue = position;
			
			updateSpeedText();
		}
    };
    
    AdapterView.OnItemClickListener mOnMaximumItemClickListener =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			setSelectedRowMax(position);
			
			// The Any row is found by comparing its text, ignoring case; any other row maps to
			// position minus one, for example row 11 to 10.
			if(maximumList.get(position).equalsIgnoreCase(getString(R.string.Any)))
				maxValue = ANY;
			else
				maxValue = position - 1;
			
			updateSpeedText();
		}
    };

    void updateSpeedText() {
        // Grab the speed unit.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String speedUnit = pref.getString("wind_speed_unit", "mph");

        TextView minimumSpeed = (TextView) findViewById(R.id.AlertMinimumText);
        TextView maximumSpeed = (TextView) findViewById(R.id.AlertMaximumText);

        // Values are printed with the current unit label and are not converted.
        minimumSpeed.setText(String.format("%d %s", minValue, Util.prettySpeed(speedUnit)));

        if (maxValue == ANY)
            maximumSpeed.setText(getString(R.string.Any));
        else
            maximumSpeed.setText(String.format("%d %s", maxValue, Util.prettySpeed(speedUnit)));
    }
    
    /**
     * getChildAt takes an index among the visible children, so the first visible position is
     * subtracted; for example, position 15 with row 10 at the top gives child 5. A row that is off
     * screen yields null, and the adapter still receives the position.
     */
    public void setSelectedRowMin(int itemPosition){  
        // Guards calls made before onCreate has found the lists.
        if (mListViewMin == null) {
            return;
        }   
        // Visible items...
        
        View currentView = mListViewMin.getChildAt(
                itemPosition - mListViewMin.getFirstVisiblePosition());
        
        mAdapterMin.setCurrentHighlidedView(currentView, itemPosition);
	}  
	
	public void setSelectedRowMax(int itemPosition){
		  if (mListViewMax == null) {
	            return;
	        }   
		  
	        // Visible items...
	        View currentView = mListViewMax.getChildAt(
	                itemPosition - mListViewMax.getFirstVisiblePosition());
	        
	        mAdapterMax.setCurrentHighlidedView(currentView, itemPosition);
	}
}
