/*
 * Contract for screens that expose a type, an id, and menu and back handling.
 */
package org.zalvafen.easycall.Screens;

import android.view.Menu;

public interface IBaseScreen {
	BaseScreen.SCREEN_TYPE getType();
	String getId();
	boolean hasMenu();
	boolean hasBack();
	boolean back();
	boolean createOptionsMenu(Menu menu);
}
