/*
 * Builds an AlertDialog from the custom_dialog2 layout, fills its title and message views, and
 * adds a positive button only when both a label and a listener are supplied.
 */
package org.zalvafen.easycall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CustomDialog2 {
	
	public static AlertDialog create(Context context, String title, String msg,
									 String positiveText, DialogInterface.OnClickListener positive) {
		final LayoutInflater layoutInflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflater.inflate(R.layout.custom_dialog2, null);

		TextView textView = (TextView) view.findViewById(R.id.custom_dialog2_textView_title);
		// A null title is shown as empty text.
		textView.setText(title == null ? "" : title);

		textView = (TextView) view.findViewById(R.id.custom_dialog2_textView_msg);
		textView.setText(msg);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);

		// If either the label or the listener is null, the dialog is built with no buttons at all.
		if (positive != null && positiveText != null)
			builder.setPositiveButton(positiveText, positive);

		return builder.create();
	}
}
