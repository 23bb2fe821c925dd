package com.briritia.lagunissasabyanoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Activity that shows the app's About screen.
 * <p/>
 * The look of this screen is defined in the about_layout layout resource.
 */
public class AndromoAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below; otherwise every lookup
		// returns null and each view step is skipped.
		setContentView(R.layout.about_layout); // Set the content

		// Set up the toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar is optional; without it getSupportActionBar may return null, which the next
		// block checks for.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// Get the activity's action bar so it can be manipulated
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// Set the title of the page
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// Set the "App Version" text using the app's version
		TextView appVersionView = (TextView) findViewById(R.id.app_version);
		if (appVersionView != null) {
			// Html.fromHtml lets markup in the string resource render, such as bold text.
			appVersionView.setText(
					Html.fromHtml(
							getString(
									R.string.about_dialog_app_version,
									AppInfo.getVersionName(this)
							)
					)
			);
		}

		// Set the "App Developer" text
		TextView appDeveloperView = (TextView) findViewById(R.id.app_developer);
		if (appDeveloperView != null) {
			appDeveloperView.setText(
					Html.fromHtml(
							getString(
									R.string.about_dialog_developed_by,
									"<b>Example Studio</b>"
							)
					)
			);
			// Made visible here whatever its visibility is in the layout.
			appDeveloperView.setVisibility(View.VISIBLE);
		}

		// Set the "Build Version" text
		TextView buildVersionView = (TextView) findViewById(R.id.build_version);
		if (buildVersionView != null) {
			buildVersionView.setText(
					getString(
							R.string.about_dialog_build_version,
							"5.1.5/555"
					)
			);
		}

		// Set the "Copyright" text
		TextView copyrightView = (TextView) findViewById(R.id.copyright);
		if (copyrightView != null) {
			copyrightView.setText(
					getString(
							R.string.about_dialog_copyright,
							"2018"
					)
			);
		}

		// Hide the Analytics notice field
		View analyticsNoticeView = findViewById(R.id.analytics_notice);
		if (analyticsNoticeView != null) {
			analyticsNoticeView.setVisibility(View.GONE);
		}

		// Show the about_separator View on this screen
		View aboutSeparatorView = findViewById(R.id.about_separator);
		if (aboutSeparatorView != null) {
			aboutSeparatorView.setVisibility(View.VISIBLE);
		}

		// Hide the about_andromo view
		View aboutAndromoView = findViewById(R.id.about_andromo);
		if (aboutAndromoView != null) {
			aboutAndromoView.setVisibility(View.GONE);
		}

		// Hide the Andromo logo
		View andromoLogoView = findViewById(R.id.andromo_logo);
		if (andromoLogoView != null) {
			andromoLogoView.setVisibility(View.GONE);
		}

		// Hide the Andromo banner
		View andromoBannerView = findViewById(R.id.andromo_banner);
		if (andromoBannerView != null) {
			andromoBannerView.setVisibility(View.GONE);
		}

		// Hide the custom text field
		TextView customTextView = (TextView) findViewById(R.id.custom_text);
		if (customTextView != null) {
			customTextView.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen.
		switch (item.getItemId()) {
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

}
