/*
 * Collects free-text feedback on a forecast and posts it with the forecast ids passed in the
 * intent. Blank text only shows a toast; otherwise a Feedback object is built and handed to
 * RequestManager, and the screen stays open.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvarix.android.R;
import com.calvarix.android.data.Feedback;
import com.calvarix.android.request.RequestManager;

/**
 * ForecastFeedbackActivity.java - implements the forecast feedback screen.
 */

public class ForecastFeedbackActivity extends CalvaRixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forecast_feedback);

        mTitle.setText(R.string.Feedback);

        Button btnSubmit = (Button) findViewById(R.id.submitFeedback);
        final EditText etFeedback = (EditText) findViewById(R.id.feedbackEditText);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text is not empty to TextUtils.isEmpty, so it is sent.
                if (TextUtils.isEmpty(etFeedback.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "Feedback is blank.", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = getIntent().getExtras();
                    // getInt returns 0 when a key is missing; the keys are the literal strings
                    // mForecastId and mPublishedForecastId.
                    int forecastId = bundle.getInt("mForecastId");
                    int publishedForecastId = bundle.getInt("mPublishedForecastId");
                    Feedback feedbackObject = new Feedback(forecastId, publishedForecastId, etFeedback.getText().toString());

                    // postFeedback is given no callback here, so neither success nor failure is
                    // reported on this screen.
                    RequestManager.getInstance(ForecastFeedbackActivity.this).postFeedback(feedbackObject);
                }
            }
        });

    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}
