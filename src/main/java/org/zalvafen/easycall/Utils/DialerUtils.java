package org.zalvafen.easycall.Utils;

import android.view.View;
import android.widget.TextView;

/**
 * Sets up the numpad keys. The tag is the key index that the numpad's click handler reads back.
 */
public class DialerUtils {

	public static void setDialerImageBackgroundButton(View parent, int id, int drawableId, int tag,
													  View.OnClickListener listener) {
		final View button = parent.findViewById(id);
		button.setBackgroundResource(drawableId);
		setTagAndListener(button, tag, listener);
	}

	public static void setDialerTextButton(View parent, int id, String number, String text, int tag,
										   View.OnClickListener listener) {
		final TextView button = (TextView) parent.findViewById(id);
		button.setText(number + text);
		setTagAndListener(button, tag, listener);
	}

	private static void setTagAndListener(View button, int tag, View.OnClickListener listener) {
		button.setTag(tag);
		button.setOnClickListener(listener);
	}
}
