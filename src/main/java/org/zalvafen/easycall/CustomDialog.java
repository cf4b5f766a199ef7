package org.zalvafen.easycall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialog {

	/**
	 * Built like CustomDialog2, with an icon and a second button; the caller must call show(). Each
	 * button is added only when both its text and its listener are given.
	 */
	public static AlertDialog create(Context context, int iconResId, String title, String msg,
									 String positiveText, DialogInterface.OnClickListener positive,
									 String negativeText, DialogInterface.OnClickListener negative) {
		final LayoutInflater layoutInflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflater.inflate(R.layout.custom_dialog, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.custom_dialog_imageView_icon);
		imageView.setImageResource(iconResId);

		TextView textView = (TextView) view.findViewById(R.id.custom_dialog_textView_title);
		textView.setText(title == null ? "" : title);

		textView = (TextView) view.findViewById(R.id.custom_dialog_textView_msg);
		textView.setText(msg);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);

		if (positive != null && positiveText != null)
			builder.setPositiveButton(positiveText, positive);
		if (negative != null && negativeText != null)
			builder.setNegativeButton(negativeText, negative);

		return builder.create();
	}
}
