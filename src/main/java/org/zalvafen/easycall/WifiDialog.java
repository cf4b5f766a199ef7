/*
 * Builds a dialog saying there is no Wi-Fi, with one button that opens the system Wi-Fi settings
 * and one that only closes the dialog.
 */
package org.zalvafen.easycall;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shown (as "wifi") when there is no usable network: offers the phone's Wi-Fi settings, or to
 * close.
 */
public class WifiDialog extends DialogFragment {

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The negative button has a null listener, so it only dismisses the dialog.
		builder.setMessage(R.string.string_no_wifi)
				.setPositiveButton(R.string.string_wifi_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				})
				.setNegativeButton(R.string.string_close, null);
		return builder.create();
	}
}
