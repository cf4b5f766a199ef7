/*
 * Help fragment that shows the app version and an email button that opens a chooser with a
 * prefilled support message. onCreateView inflates the layout, locks portrait, fills the version
 * text and wires the button to emailButtonClicked. The message lists the Android version, device
 * maker and model, and the stored serial when it is long enough to count as set.
 */
package org.zalvafen.easycall.Screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.zalvafen.easycall.AppConfig;
import org.zalvafen.easycall.Engine;
import org.zalvafen.easycall.Main;
import org.zalvafen.easycall.R;
import org.zalvafen.easycall.easycall;

public class ScreenHelp extends BaseScreen2 {

	private final static String TAG = ScreenHelp.class.getCanonicalName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.screen_help, container, false);
		
		Activity activity = getActivity();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		final TextView appversionTextView = (TextView)view.findViewById(R.id.screen_help_textView_app_version);
		final String appversion = getString(R.string.string_app_version);
		// The string_app_version resource is a format string; the version name fills its
		// placeholder.
		appversionTextView.setText(String.format(appversion, easycall.getVersionName()));
		
		final View.OnClickListener emailButtonClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v){
				emailButtonClicked(v);
			}
		};
			
		final Button emailHelp = (Button)view.findViewById(R.id.screen_help_email_button);
		emailHelp.setOnClickListener(emailButtonClicked);
		
		
		return view;
		
	}
	
	@Override
	protected Engine getEngine(){
		return Engine.getInstance();
	}

	@Override
	public void fragmentBecameVisible() {
		
	}
	
	public void emailButtonClicked(View view){
		final String serialNumber = getEngine().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		final String subject = "EasyCall App Version " + easycall.getVersionName() + " Support";
		
		String message = "Android Version: " + easycall.getAndroidVersion() + "\n";
		
		// The serial is added only when it meets SERIAL_LENGTH, the same minimum that isConfigured
		// in BaseScreen2 uses for the IMPI.
		if (serialNumber != null && serialNumber.length() >= AppConfig.SERIAL_LENGTH) {
			message += "Serial: " + serialNumber + "\n\n";
		}
		
		message += "Manufacturer: " + easycall.getBuildManufacturer() + "\n";
		message += "Model: " + easycall.getBuildModel() + "\n\n";
		message += "Please describe your problem or question.\n";
		String[] TO = {AppConfig.EMAIL_SUPPORT};
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, TO);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, message);
		//need this to prompts email client only
		email.setType("message/rfc822");
		try {
			// The chooser lets the user pick the mail app each time instead of using a default.
			startActivity(Intent.createChooser(email, "Choose an Email client :"));
		}
		catch (ActivityNotFoundException ex) {
			// When no app can take the intent, a short toast replaces the chooser instead of
			// letting the exception escape.
			Toast.makeText(Main.applicationContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

}
