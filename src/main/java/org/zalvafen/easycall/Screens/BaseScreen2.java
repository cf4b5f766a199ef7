/*
 * Base fragment for the app's screens: it fetches the screen and SIP services from the Engine
 * singleton and gives subclasses shared helpers. The helpers cover dirty-tracking of settings
 * widgets, spinner index lookup, message boxes, media path lookup, network checks and outgoing
 * calls. Network handling reads the active network from the connectivity manager and the
 * NETWORK_USE_3G setting, then stops, keeps stopped or re-registers the SIP stack. The Engine must
 * be initialised before a subclass is constructed, and onCreate must run before
 * showMsgBoxOnUiThread because it creates the Handler that method posts to.
 */
package org.zalvafen.easycall.Screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.net.NetworkInterface;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnPredicate;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;
import org.zalvafen.easycall.AppConfig;
import org.zalvafen.easycall.CustomDialog;
import org.zalvafen.easycall.Engine;
import org.zalvafen.easycall.Main;
import org.zalvafen.easycall.R;
import org.zalvafen.easycall.Services.IScreenService;
import org.zalvafen.easycall.WifiDialog;

public abstract class BaseScreen2 extends Fragment implements IBaseScreen2 {
	private final static String TAG = BaseScreen2.class.getCanonicalName();

	
	protected SCREEN_TYPE mType;
	protected String mId;
	/**
	 * Holds ConnectivityManager.TYPE_WIMAX, read by reflection in the static block; it stays -1
	 * when the SDK is older than Froyo or the field lookup fails.
	 */
	private static int connectivityTypeWimax = -1;
	
	public enum SCREEN_TYPE {
		HELP_T, AV_T
	}
	
	protected IScreenService mScreenService;
	protected INgnSipService mSipService;
	protected ProgressDialog mProgressDialog;
	private final INgnConfigurationService mConfigurationService;
	
	protected boolean mComputeConfiguration; // to avoid compute configuration at startup even the user have not yet change anything
	protected Handler mHandler;
	
	/**
	 * Without a type or id, getType returns null for screens built this way.
	 */
	protected BaseScreen2(){
		super();
		mConfigurationService = getEngine().getConfigurationService();
		mScreenService = Engine.getInstance().getScreenService();
		mSipService = Engine.getInstance().getSipService();
		
	}
	
	protected BaseScreen2(SCREEN_TYPE type, String id){
		super();
		mConfigurationService = getEngine().getConfigurationService();
		mType = type;
		mId = id;
		mScreenService = Engine.getInstance().getScreenService();
		mSipService = Engine.getInstance().getSipService();
	}
	
	protected Engine getEngine(){
		return Engine.getInstance();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every screen locks the host activity to portrait when it is created.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The Handler binds to the thread running onCreate, and showMsgBoxOnUiThread posts through
		// it, so calling that method before onCreate fails.
		mHandler = new Handler();
    }
	
	static {
        final int SDK_int = NgnApplication.getSDKVersion();
        if (SDK_int >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                // WifiManager.WIFI_MODE_FULL_HIGH_PERF
                WifiManager.class.getDeclaredField("WIFI_MODE_FULL_HIGH_PERF").getInt(null);
            }
            catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        if (SDK_int >= Build.VERSION_CODES.FROYO) {
            try {
                connectivityTypeWimax = ConnectivityManager.class.getDeclaredField("TYPE_WIMAX").getInt(null);
            }
            catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        try {
            // NetworkInterface.isUp()
            NetworkInterface.class.getDeclaredMethod("isUp");
            
        }
        catch (Exception e) {
            
        }
    }
	
	@Override
	public SCREEN_TYPE getType() {
		return mType;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}
	
	@Override
	public boolean hasBack(){
		return false;		
	}
	
	@Override
	public boolean back() {
		// Navigation is delegated to the shared screen service, which decides whether a back step
		// happened.
		return mScreenService.back();
	}

	public boolean createOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Each addConfigurationListener overload only sets mComputeConfiguration to true on any user
	 * change; none of them writes the setting itself.
	 */
	protected void addConfigurationListener(final RadioButton radioButton) {
		radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mComputeConfiguration = true;
			}
		});
	}

	protected void addConfigurationListener(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mComputeConfiguration = true;
			}
		});
	}
	
	protected void addConfigurationListener(final CheckBox checkBox) {
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mComputeConfiguration = true;
			}
		});
	}
	
	protected void addConfigurationListener(final ToggleButton toggleButton) {
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mComputeConfiguration = true;
			}
		});
	}
	
	protected void addConfigurationListener(final Spinner spinner) {
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				mComputeConfiguration = true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	/**
	 * Linear search that returns the first match's index, or 0 when nothing matches or the array
	 * is empty, so the first entry is the fallback; e.g. value "c" in {"a","b"} gives 0.
	 */
	protected int getSpinnerIndex(final String value, final String[] values) {
		for (int i = 0; i < values.length; ++i) {
			if (NgnStringUtils.equals(value, values[i], true)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Integer version with the same fallback: value 7 in {5,6} gives 0, and in {5,7,7} gives 1.
	 */
	protected int getSpinnerIndex(final int value, final int[] values) {
		for (int i = 0; i < values.length; ++i) {
			if (value == values[i]) {
				return i;
			}
		}
		return 0;
	}
	
	protected void showMsgBox(final String title, final String message) {
    	// The dialog has one OK button with an empty listener, so a click only dismisses it; it
    	// must be shown on the UI thread.
    	final AlertDialog dlg = CustomDialog.create(getActivity(), R.drawable.icon, title, message,
	    	"OK",
        	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, null, null);
    	
    	dlg.show();
    		
	}
	
	/**
	 * Lets background threads show a message box by posting to the Handler created in onCreate.
	 */
	protected void showMsgBoxOnUiThread(final String title, final String message){
		// run showMsgBox() on the UI thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showMsgBox(title, message);
			}
	});
	}
	
	protected String getPath(Uri uri) {
        String path = null;
        try {
            String[] projection = { MediaStore.Images.Media.DATA };
            // Asks for the image DATA column only; any failure, such as a null cursor or an empty
            // result that makes getString throw, is caught and null is returned.
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            cursor.close();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return path;
	}
	
	/**
	 * Fully disconnected means stop the stack and call networkDisconnected. Mobile or WiMAX
	 * without 3G allowed means stop only. Any other live link means restart: stop, then register
	 * again if the account is configured.
	 */
	protected void handleNetworkEvent(final Context context, final Intent intent, final String sourceTag) {
        final NetworkInfo activeInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
        if (activeInfo == null || activeInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            Log.e(sourceTag, "handleNetworkEvent: No connectivity: setting network unreachable.");
            // Stopping first means no registration stays bound to a network that has gone away.
            this.mSipService.stopStack();
            networkDisconnected();
            return;
        }
        final boolean connected = activeInfo.isConnectedOrConnecting();
        final int netType = activeInfo.getType();
        final int netSubType = activeInfo.getSubtype();
        Log.d(sourceTag, String.format("handleNetworkEvent: Connected = %s netType=%d and netSubType=%d", connected ? "YES" : "NO", netType, netSubType));
        if (connected) {
            final boolean isCurrentConnectionMobile = netType == ConnectivityManager.TYPE_MOBILE || netType == BaseScreen2.connectivityTypeWimax;
            final boolean use3G = NgnEngine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false);
            // Mobile data is refused unless the user turned on NETWORK_USE_3G; the stack is
            // stopped but networkDisconnected is not called here.
            if (isCurrentConnectionMobile && !use3G) {
                Log.i(sourceTag, "handleNetworkEvent: Wifi-only mode, Wifi not available, setting network not reachable.");
                this.mSipService.stopStack();
                return;
            }
            // Any type other than Wi-Fi is logged as 3G; the log line is the only difference.
            if (netType == ConnectivityManager.TYPE_WIFI) {
                Log.i(sourceTag, "handleNetworkEvent: Connectivity has changed. Wifi available.");
            }
            else {
                Log.i(sourceTag, "handleNetworkEvent: Connectivity has changed. 3G available.");
            }
            // The stack is always stopped before registering again, so an existing registration on
            // the old link is dropped even when the account turns out to be unconfigured.
            this.mSipService.stopStack();
            if (!this.isConfigured()) {
                return;
            }
            this.mSipService.register(context);
        }
        else {
            Log.i(sourceTag, "handleNetworkEvent: No connectivity: setting network unreachable.");
            // When the link is neither connected nor connecting, the stack is stopped and
            // subclasses are told only if the client was registered.
            if (this.mSipService.isRegistered()) {
                this.mSipService.stopStack();
                networkDisconnected();
            }
        }
    }
	
	/**
	 * Empty hook; subclasses override it to react when connectivity is lost.
	 */
	protected void networkDisconnected() {
	}
	
	/**
	 * Applies the same rules as handleNetworkEvent without touching the stack. It returns true
	 * only for a connected or connecting link that is Wi-Fi or another non-mobile type, or a
	 * mobile one with 3G allowed.
	 */
	protected boolean checkNetworkConnection(final String sourceTag) {
        final NetworkInfo activeInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
        if (activeInfo == null || activeInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            Log.d(sourceTag, "checkNetworkConnection: No connectivity.");
            return false;
        }
        final boolean connected = activeInfo.isConnectedOrConnecting();
        final int netType = activeInfo.getType();
        if (connected) {
            final boolean isCurrentConnectionMobile = netType == ConnectivityManager.TYPE_MOBILE || netType == BaseScreen2.connectivityTypeWimax;
            final boolean use3G = NgnEngine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false);
            if (isCurrentConnectionMobile && !use3G) {
                Log.d(sourceTag, "checkNetworkConnection: No connectivity. on3G but !use3G");
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }
	
	protected boolean checkAndDisplayWifiConnection() {
		
		boolean connected = false;
		// The WifiDialog appears only when no usable link exists and 3G is off; the result still
		// reports the plain connection state.
		if (checkNetworkConnection(TAG) == true)
			connected = true;
		else{
			final boolean use3G = mConfigurationService.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false);
			if (use3G == false){
				DialogFragment newFragment = new WifiDialog();
				newFragment.show(getFragmentManager(), "wifi");
			
			}
		}
		return connected;
	}
	
	/**
	 * Treats the account as set up when the stored IMPI and password are non-null and at least
	 * SERIAL_LENGTH and PIN_LENGTH long; a serial one character short of SERIAL_LENGTH returns
	 * false.
	 */
	protected boolean isConfigured() {
		final String serialNumber = getEngine().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		final String pinNumber = getEngine().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);
		
		return serialNumber != null && serialNumber.length() >= AppConfig.SERIAL_LENGTH && pinNumber != null && pinNumber.length() >= AppConfig.PIN_LENGTH;
	}
	
	
	/**
	 * Returns false only when the URI cannot be normalised or the session's makeCall fails. The AV
	 * screen is launched before the call starts, so it opens even if makeCall then returns false.
	 */
	protected boolean makeCall(final String remoteUri, final NgnMediaType mediaType, final int screenTab) {
		final Engine engine = Engine.getInstance();
		final INgnSipService sipService = engine.getSipService();
		final INgnConfigurationService configurationService = engine.getConfigurationService();
		
		
		
		String validUri = NgnUriUtils.makeValidSipUri(remoteUri);
		if (validUri == null) {
			Log.e(TAG, "failed to normalize sip uri '" + remoteUri + "'");
			return false;
		}
		
		
		// A tel: URI is resolved through ENUM DNS with the E2U+SIP service on the configured
		// domain; if the stack is missing, the number is invalid or the lookup finds nothing, the
		// tel: URI is kept.
		if (validUri.startsWith("tel:")) {
			NgnSipStack sipStack;
			if ((sipStack = sipService.getSipStack()) != null) {
				// Is phone number?
				final String phoneNumber;
				if ((phoneNumber = NgnUriUtils.getValidPhoneNumber(validUri)) != null) {
					// is ENUM/E164 number?
				
					final String enumDomain = configurationService.getString(NgnConfigurationEntry.GENERAL_ENUM_DOMAIN, "e164.org");
					final String sipUri;
					
					if ((sipUri = sipStack.dnsENUM("E2U+SIP", phoneNumber, enumDomain)) != null) {
						validUri = sipUri;
					}
				}
			}
		}
		
		// Counts sessions that are non-null and active; the count is only logged.
		int activeSessionsCount = NgnAVSession.getSize(new NgnPredicate<NgnAVSession>() {
			@Override
			public boolean apply(NgnAVSession session) {
				return (session != null && session.isActive());
			}
		});

		Log.d(TAG, "makeCall: activeSessionsCount = " + activeSessionsCount);
		
		NgnAVSession avSession = NgnAVSession.createOutgoingSession(sipService.getSipStack(), mediaType);
		avSession.setRemotePartyUri(validUri);
		Log.d(TAG, "avSession.getId() " + avSession.getId());
		Main mainActivity = (Main)Engine.getInstance().getMainActivity();
		Intent intent = new Intent(mainActivity, ScreenAV.class);
		// Both extras are passed as strings, so the receiving screen must parse them back to
		// numbers.
		intent.putExtra("id", Long.toString(avSession.getId()));
		intent.putExtra("screenTab", Integer.toString(screenTab));
		// CLEAR_TOP reuses an existing ScreenAV in the task, closing any activities above it
		// instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		return avSession.makeCall(validUri);
	}
	
}
