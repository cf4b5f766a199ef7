package org.zalvafen.easycall.Services;

import android.app.Activity;

/**
 * Opens the activity screens and leaves them.
 */
public interface IScreenService {
	boolean show(Class<? extends Activity> cls, String id);
	boolean show(Class<? extends Activity> cls);
	boolean back();
}
