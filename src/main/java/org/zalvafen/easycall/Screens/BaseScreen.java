/*
 * Gives each activity screen its type, its id and the shared screen service, with no menu and no
 * back handling unless a subclass overrides them. Back goes through the screen service. Network
 * and configuration checks go to an embedded rule object, and checkbox changes only raise a flag.
 */
package org.zalvafen.easycall.Screens;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.zalvafen.easycall.Engine;
import org.zalvafen.easycall.Services.IScreenService;

/**
 * Base for activity screens. The network and configuration rules are BaseScreen2's, reached through
 * a fragment screen that is never shown.
 */
public abstract class BaseScreen extends AppCompatActivity implements IBaseScreen {

	public enum SCREEN_TYPE {
		HOME_T, ABOUT_T, AV_T, SETTINGS_T, ADVANCED_SETTINGS_T, CREDITCARD_RECHARGE_T
	}

	protected final SCREEN_TYPE mType;
	protected final String mId;
	protected final IScreenService mScreenService;
	protected boolean mComputeConfiguration;

	/**
	 * Its fragmentBecameVisible does nothing because this fragment is never attached or shown; it
	 * only lends its checks.
	 */
	private final BaseScreen2 mRules = new BaseScreen2() {
		@Override
		public void fragmentBecameVisible() {
		}
	};

	protected BaseScreen(SCREEN_TYPE type, String id) {
		super();
		mType = type;
		mId = id;
		// Reading the service here creates the Engine singleton if nothing has created it yet.
		mScreenService = getEngine().getScreenService();
	}

	protected Engine getEngine() {
		return Engine.getInstance();
	}

	@Override
	public SCREEN_TYPE getType() {
		return mType;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}

	@Override
	public boolean hasBack() {
		return false;
	}

	@Override
	public boolean back() {
		return mScreenService.back();
	}

	@Override
	public boolean createOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A subclass must return true from hasMenu for its createOptionsMenu to be used.
		return hasMenu() ? createOptionsMenu(menu) : super.onCreateOptionsMenu(menu);
	}

	protected void addConfigurationListener(final CheckBox checkBox) {
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Nothing in this class clears the flag; it only records that some watched
				// checkbox changed.
				mComputeConfiguration = true;
			}
		});
	}

	protected boolean checkNetworkConnection(final String sourceTag) {
		return mRules.checkNetworkConnection(sourceTag);
	}

	protected void handleNetworkEvent(final Context context, final Intent intent, final String sourceTag) {
		mRules.handleNetworkEvent(context, intent, sourceTag);
	}

	protected boolean isConfigured() {
		return mRules.isConfigured();
	}
}
