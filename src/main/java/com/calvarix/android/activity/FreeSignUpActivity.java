/*
 * Collects an email, password and newsletter choice, checks them locally, and asks the request
 * manager to create a free account, passing a handler that receives the outcome. onCreate hides
 * the stock action bar and builds a custom toolbar whose menu button acts as back and whose center
 * shows a title. Each sign-up click saves a fresh random account token to default shared
 * preferences before sending the request, then shows a progress dialog. The handler closes that
 * dialog and either requests favorites and opens the start screen, or shows the failure text.
 */
package com.calvarix.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

/**
 * Activity that allows a user without an account to sign up for the free version.
 */
public class FreeSignUpActivity extends AppCompatActivity{
	
	/**
	 * Overwritten from the form on every sign-up click.
	 */
	String email;
	String password;
	
	/**
	 * Assigned on each click once the request has been sent; the handler dismisses it when a
	 * result arrives.
	 */
	ProgressDialog mDialog;
	
	
	
    // handler - will be used to handle events returned by the RequestManager
    private Handler mHandler = new Handler() {
        // handle events: 0 = success, 1 = failure with a message in obj
        public void handleMessage(Message message) {
            super.handleMessage(message);
            
            // Dismissed before branching, so the dialog closes on success, on failure, and on any
            // other what code, which the switch leaves unhandled.
            mDialog.dismiss();

            switch (message.what) {
                case 0:
                    AnalyticsHelper.getInstance().logSignUpEvent("Sign_Up_Free_Success", "", "", FreeSignUpActivity.this);
                    Toast.makeText(FreeSignUpActivity.this, R.string.SuccessfullyCreatedAccount, Toast.LENGTH_LONG).show();
                    // Passes no handler, so this screen does not wait for the favorites result
                    // before leaving.
                    RequestManager.getInstance(FreeSignUpActivity.this).getFavorites(null);
                    // Finishing before starting the next screen removes the form from the back
                    // stack.
                    finish();
                    startActivity(new Intent(FreeSignUpActivity.this, StartActivity.class));
                    break;
                case 1:
                    // The failure code carries its text in obj, which is cast to String and
                    // appended after a colon and newline.
                    String statusMessage = (String)message.obj;
                    Toast.makeText(FreeSignUpActivity.this, 
                            getString(R.string.FailedToCreateNewAccount)+":\n"+statusMessage, 
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_free);
		
		if(this.getSupportActionBar() != null) {
			this.getSupportActionBar().hide();
		}

		// Black status bar
		getWindow().setStatusBarColor(android.graphics.Color.BLACK);

		View toolbarContainer = findViewById(R.id.toolbar_container);

		// Apply dynamic top margin for status bar inset
		ViewCompat.setOnApplyWindowInsetsListener(toolbarContainer, (v, insets) -> {
			// The status bar's top inset in pixels becomes the toolbar's top margin, so a 72 px
			// inset gives a 72 px margin and the toolbar sits just below the bar.
			int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
			android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = statusBarHeight;
			v.setLayoutParams(mlp);
			// Returning the insets unconsumed leaves them available to other views.
			return insets;
		});

		// Set up custom toolbar header
		CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(this, toolbarContainer);

		// Customize hamburger → back button
		android.widget.ImageButton btnBack = (android.widget.ImageButton) toolbarContainer.findViewById(R.id.toolbar_hamburger);
		btnBack.setImageResource(R.drawable.chevron_left);
		btnBack.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
		btnBack.setPadding(4, 4, 4, 4);
		btnBack.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.brand_accent_color));
		// The menu button now closes this screen as a back action.
		toolbarHelper.setHamburgerClickListener(v -> finish()); // finish() acts as back for standalone Activity

		// Hide logo card
		View logoCard = toolbarContainer.findViewById(R.id.toolbar_logo_card);
		if (logoCard != null) logoCard.setVisibility(View.GONE);

		// Inject dynamic title into the center container of the toolbar
		android.widget.TextView toolbarTitle = new android.widget.TextView(this);
		toolbarTitle.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.brand_accent_color));
		toolbarTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
		toolbarTitle.setTypeface(null, android.graphics.Typeface.BOLD);
		toolbarTitle.setSingleLine(true);
		toolbarTitle.setGravity(android.view.Gravity.CENTER);
		toolbarTitle.setText("Sign Up For a Free Account");
		toolbarHelper.setCenterView(toolbarTitle);
		
		findViewById(R.id.SignUpButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				email = ((TextView)findViewById(R.id.SignUpEmail)).getText().toString();
				password = ((TextView)findViewById(R.id.SignUpPassword)).getText().toString();
				Switch newsletter = (Switch)findViewById(R.id.SignUpNewsletterSwitch);
				
				// Only an empty email is rejected here; its format is not checked.
				if(email.length() == 0) {
					Toast.makeText(FreeSignUpActivity.this, R.string.PleaseFillAllRequiredFields, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Fewer than six characters is rejected, so "abc12" fails and "abc123" passes.
				if(password.length() < 6) {
					Toast.makeText(FreeSignUpActivity.this, R.string.PasswordTooShort, Toast.LENGTH_SHORT).show();
					return;
				}

				// A new token is generated and saved on every attempt before the request is sent,
				// so the latest attempt's token replaces any earlier one even if creation fails.
				final String appAccountToken = java.util.UUID.randomUUID().toString();
				PreferenceManager.getDefaultSharedPreferences(FreeSignUpActivity.this).edit()
						.putString("app_account_token", appAccountToken)
						.apply();

				RequestManager.getInstance(FreeSignUpActivity.this).createFreeAccount(email, password, newsletter.isChecked(), appAccountToken, mHandler);
				

				mDialog = ProgressDialog.show(FreeSignUpActivity.this, getString(R.string.FreeMembership), getString(R.string.CreatingNewAccount)+" ...", true);
				// Lets the user close the dialog with the back key.
				mDialog.setCancelable(true);
			}
		});
	}
	
	
}
