package org.zalvafen.easycall.Screens;

import android.os.Bundle;

import org.zalvafen.easycall.R;

/**
 * The serial and PIN settings of the Settings tab, shown in an activity.
 */
public class ScreenSettings extends BaseScreen {
	private final static String TAG = ScreenSettings.class.getCanonicalName();

	public ScreenSettings() {
		super(SCREEN_TYPE.SETTINGS_T, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_settings);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.screen_settings_frame, new ScreenSerialPin())
					.commit();
		}
	}
}
