/*
 * Fragment-screen contract like IBaseScreen, with no id and with a callback for becoming visible.
 */
package org.zalvafen.easycall.Screens;

import android.view.Menu;

public interface IBaseScreen2 {
	BaseScreen2.SCREEN_TYPE getType();
	boolean hasMenu();
	boolean hasBack();
	boolean back();
	void fragmentBecameVisible();
	boolean createOptionsMenu(Menu menu);
	
}
