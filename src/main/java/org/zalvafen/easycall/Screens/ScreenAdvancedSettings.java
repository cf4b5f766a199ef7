/*
 * Settings screen with one checkbox bound to the NETWORK_USE_3G setting. The box is loaded from
 * configuration in onCreate and registered for change tracking through the base class. onPause
 * writes the value back and commits it only when mComputeConfiguration is set.
 */
package org.zalvafen.easycall.Screens;

import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.zalvafen.easycall.R;

public class ScreenAdvancedSettings extends BaseScreen {
	private final static String TAG = ScreenAdvancedSettings.class.getCanonicalName();

	private CheckBox mobiledataCheckBox;
	private final INgnConfigurationService mConfigurationService;

	public ScreenAdvancedSettings() {
		super(SCREEN_TYPE.ADVANCED_SETTINGS_T, TAG);
		this.mConfigurationService = super.getEngine().getConfigurationService();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_advanced_settings);

		this.mobiledataCheckBox = (CheckBox)this.findViewById(R.id.screen_advanced_settings_mobiledata_checkBox);
		// With the default of false, mobile data stays off until the user enables it.
		this.mobiledataCheckBox.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false));

		// set listeners
		super.addConfigurationListener(this.mobiledataCheckBox);
	}

	@Override
	protected void onPause() {
		// Unchanged screens skip the write and commit. A failed commit is only logged and the flag
		// is still cleared, so the same change is not written again on a later pause.
		if(mComputeConfiguration){
			mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, this.mobiledataCheckBox.isChecked());
			if (!mConfigurationService.commit()){
				Log.e(ScreenAdvancedSettings.TAG, "Failed to commit() configuration");
			}
			mComputeConfiguration = false;
		}

		super.onPause();
	}
}
