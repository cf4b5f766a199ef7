/*
 * Shows the app's version name, taken from easycall, in the version text view.
 */
package org.zalvafen.easycall.Screens;

import android.os.Bundle;
import android.widget.TextView;

import org.zalvafen.easycall.R;
import org.zalvafen.easycall.easycall;

/**
 * The app's name and version.
 */
public class ScreenAbout extends BaseScreen {
	private final static String TAG = ScreenAbout.class.getCanonicalName();

	public ScreenAbout() {
		super(SCREEN_TYPE.ABOUT_T, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_about);

		final TextView versionTextView = (TextView) findViewById(R.id.screen_about_textView_version);
		// The string_app_version resource is a format string that receives the version name as its
		// argument.
		versionTextView.setText(String.format(getString(R.string.string_app_version), easycall.getVersionName()));
	}
}
