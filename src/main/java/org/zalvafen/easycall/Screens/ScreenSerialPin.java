/*
 * A fragment screen where the user enters a card serial number and PIN. The values are saved as
 * the SIP identity in the configuration service, used to register with the SIP service, and sent
 * to a card-status web service whose reply drives the status bar, balance text, help steps and
 * buttons. onCreateView binds the views and restores saved values. onResume registers receivers
 * for registration, connectivity and engine-start broadcasts, and onPause saves the fields and
 * unregisters those receivers. Keyboard actions and a successful get-a-card reply both go through
 * validateAndProcessSerialAndPin, which commits the configuration and then starts the engine or
 * logs in. logIn and each registration event end in getCardStatus, whose asynchronous task
 * repaints the screen.
 */
package org.zalvafen.easycall.Screens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.zalvafen.easycall.AppConfig;
import org.zalvafen.easycall.Card;
import org.zalvafen.easycall.CardStatus;
import org.zalvafen.easycall.CardStatusActiveTypes;
import org.zalvafen.easycall.CustomDialog2;
import org.zalvafen.easycall.Engine;
import org.zalvafen.easycall.GetACardJSONFeedTask;
import org.zalvafen.easycall.GetACardResultCode;
import org.zalvafen.easycall.Main;
import org.zalvafen.easycall.NativeService;
import org.zalvafen.easycall.R;
import org.zalvafen.easycall.ReadCardStatusJSONFeedTask;

/**
 * Serves as its own click listener for the get-a-card and recharge buttons; onClick picks the
 * handler by view id.
 */
public class ScreenSerialPin extends BaseScreen2 implements View.OnClickListener {

    private static final String TAG = ScreenSerialPin.class.getCanonicalName();
    private final INgnConfigurationService mConfigurationService;
    private final INgnSipService mSipService;
    private EditText mEtIMPI; // serial
    private EditText mEtPassword; // pin
    private TextView mBalance;
    private TextView mStatus;
    private Button mGetACardButton;
    private Button mRechargeButton;
    private CheckBox mobiledataCheckBox;
    private String phoneID; // unique phone identifier
    /**
     * Receiver for SIP registration and connectivity broadcasts; onResume creates it only when a
     * valid serial and PIN are stored, and isSipBroadcastReceiverRegistered tracks it so onPause
     * unregisters it at most once per registration.
     */
    private BroadcastReceiver mSipBroadCastRecv;
    /**
     * Domain part of the IMPU that onPause and commitConfiguration build; it is assigned in
     * onCreateView, so those saves rely on the view having been created first.
     */
    private String realm;
    private RelativeLayout statusLayout;
    final private Engine mEngine;
    private TextView mGetStarted;
    private TextView mStep1;
    private TextView mStep2;
    private TextView mStep3;
    /**
     * Pairs with mEngineBroadCastRecv so onPause only tries to unregister a receiver that onResume
     * actually registered.
     */
    private boolean isEngineBroadcastReceiverRegistered;
    private BroadcastReceiver mEngineBroadCastRecv;
    private boolean isSipBroadcastReceiverRegistered;
    /**
     * Single codec id written to MEDIA_CODECS and passed to SipStack.setCodecs_2 each time the
     * configuration is saved, so the stack is limited to this one codec.
     */
    private final int mCodecs = tdav_codec_id_t.tdav_codec_id_pcma.swigValue();

    /**
     * fragmentBecameVisible checks this flag so that it only touches the views, and getCardStatus
     * only runs, after onCreateView has bound them. onCreateView sets it last.
     */
    private boolean initialised = false;

    /**
     * The configuration and SIP services are fetched once at construction and kept final, so every
     * method here talks to the same instances even before any view exists.
     */
    public ScreenSerialPin() {
        super();
        initialised = false;
        mConfigurationService = getEngine().getConfigurationService();
        mSipService = getEngine().getSipService();
        mEngine = Engine.getInstance();
    }

    /**
     * Runs when the pager shows this fragment, which can happen before onCreateView has bound the
     * views; both branches therefore check initialised. Once the first call has been recorded, the
     * getting-started steps are hidden, and the card status is refreshed on each display.
     */
    @Override
    public void fragmentBecameVisible() {
        if (initialised && mConfigurationService.getBoolean(
                NgnConfigurationEntry.CONFIG_MADE_FIRST_CALL, false)) {
            mGetStarted.setVisibility(View.GONE);
            mStep1.setVisibility(View.GONE);
            mStep2.setVisibility(View.GONE);
            mStep3.setVisibility(View.GONE);
        }
        if (initialised) {
            getCardStatus();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the user swipes away, the keyboard is closed; getView can be null if the hint
        // arrives before the view is created, hence the check.
        if (!isVisibleToUser) {
            // This is not visible so hide keyboard
            View v = getView();
            if (v != null) {
                hideKeyboard(v);
            }
        }
    }

    /**
     * Uses the application-wide context's input method service and the window token of the given
     * view, so any view attached to the window works as the anchor.
     */
    private void hideKeyboard(View v) {
        InputMethodManager keyboard = (InputMethodManager) Main.applicationContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view itself.
        final View view = inflater.inflate(R.layout.screen_serial_pin,
                container, false);
        // The screen is locked to portrait, and the pan input mode moves the window so the focused
        // field stays visible above the keyboard instead of resizing the layout.
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        /* screen components */
        mGetACardButton = (Button) view
                .findViewById(R.id.screen_serial_pin_getacard_button);
        mRechargeButton = (Button) view
                .findViewById(R.id.screen_serial_pin_recharge_button);
        mEtIMPI = (EditText) view
                .findViewById(R.id.screen_serial_pin_editText_serialnumber);
        mEtPassword = (EditText) view
                .findViewById(R.id.screen_serial_pin_editText_pinnumber);
        mBalance = (TextView) view.findViewById(R.id.screen_serial_pin_balance);
        mStatus = (TextView) view.findViewById(R.id.screen_serial_pin_status);

        mGetStarted = (TextView) view.findViewById(R.id.screen_serial_pin_get_started);
        mStep1 = (TextView) view.findViewById(R.id.screen_serial_pin_get_step1);
        mStep2 = (TextView) view.findViewById(R.id.screen_serial_pin_get_step2);
        mStep3 = (TextView) view.findViewById(R.id.screen_serial_pin_get_step3);

        // Same rule as fragmentBecameVisible: after the first call has been made, the
        // getting-started help is removed.
        if (mConfigurationService.getBoolean(NgnConfigurationEntry.CONFIG_MADE_FIRST_CALL, false)) {
            mGetStarted.setVisibility(View.GONE);
            mStep1.setVisibility(View.GONE);
            mStep2.setVisibility(View.GONE);
            mStep3.setVisibility(View.GONE);
        }

        statusLayout = (RelativeLayout) view.findViewById(R.id.screen_serial_pin_relativeLayout_status);
        mobiledataCheckBox = (CheckBox) view
                .findViewById(R.id.screen_serial_pin_mobiledata_checkBox);
        // restore checkbox state
        mobiledataCheckBox.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false));
        // Both buttons route to onClick, which dispatches on the view id.
        mGetACardButton.setOnClickListener(this);
        mRechargeButton.setOnClickListener(this);
        // get the user's unique android ID; it is passed with the get a card
        // request.
        phoneID = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The Android ID read above is later sent as the last parameter of the get-a-card request.
        Log.d(TAG, "AndroidId " + phoneID);
        // get configuration values
        mEtIMPI.setText(mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI));
        mEtPassword
                .setText(mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD,
                        NgnStringUtils.emptyValue()));
        realm = AppConfig.SIP_PROXY_ADDRESS;
        Log.d(TAG, "onCreateView");
        // Hands the serial field, PIN field and mobile-data checkbox to the base class through
        // addConfigurationListener; onPause and commitConfiguration only write the fields when the
        // inherited mComputeConfiguration flag is set.
        super.addConfigurationListener(mEtIMPI);
        super.addConfigurationListener(mEtPassword);
        super.addConfigurationListener(mobiledataCheckBox);
        // Both Next and Done on the serial field trigger validation; returning false leaves the
        // action unconsumed, so the keyboard still performs its default Next or Done behaviour.
        mEtIMPI.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    validateAndProcessSerialAndPin();
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    validateAndProcessSerialAndPin();
                    break;
                default:
                    break;
                }
                return false;
            }
        });
        // The PIN field behaves the same way as the serial field, so finishing either field
        // re-validates both values together.
        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    validateAndProcessSerialAndPin();
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    validateAndProcessSerialAndPin();
                    break;
                default:
                    break;
                }
                return false;
            }
        });
        // The mobile-data choice is written and committed straight away, separately from the
        // flag-gated save of the serial and PIN.
        mobiledataCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        mConfigurationService.putBoolean(
                                NgnConfigurationEntry.NETWORK_USE_3G,
                                mobiledataCheckBox.isChecked());
                        mConfigurationService.commit();
                    }
                });
        // isConfigured checks the stored values, not the fields, so a previously saved valid
        // serial and PIN log in automatically when the view is built.
        if (isConfigured()) {
            logIn();
        }
        // Set last so fragmentBecameVisible cannot touch views or call getCardStatus before every
        // view above has been bound.
        initialised = true;
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save only when the base class flag says something changed; each value is trimmed before
        // storing.
        if (mComputeConfiguration) {
            // save configuration values
            if (mEtIMPI.length() > 0) {
                Editable impi = mEtIMPI.getText();
                if (impi != null) {
                    // The IMPU combines the trimmed serial with the realm; for example, the text "
                    // 1234 " with realm R becomes "sip:1234@R", and the display name and IMPI both
                    // become "1234".
                    String a_impu = "sip:" + impi.toString().trim()
                            + "@" + realm;
                    mConfigurationService.putString(
                            NgnConfigurationEntry.IDENTITY_DISPLAY_NAME,
                            mEtIMPI.getText().toString().trim());
                    mConfigurationService.putString(
                            NgnConfigurationEntry.IDENTITY_IMPU, a_impu);
                    mConfigurationService.putString(
                            NgnConfigurationEntry.IDENTITY_IMPI,
                            mEtIMPI.getText().toString().trim());
                } else {
                    Log.e(TAG, "onPause impi is null.");
                }
            } else if (mEtIMPI.length() == 0) {
                Log.d(TAG, "onPause serial is blank");
                mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, "");
                mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, "");
                mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, "");
            }
            if (mEtPassword.length() > 0) {
                Editable password = mEtPassword.getText();
                if (password != null) {
                    mConfigurationService.putString(
                            NgnConfigurationEntry.IDENTITY_PASSWORD, password
                                    .toString().trim());
                } else {
                    Log.e(TAG, "onPause: password is null.");
                }
            } else if (mEtPassword.length() == 0) {
                Log.d(TAG, "onPause pin is blank");
                mConfigurationService.putString(
                        NgnConfigurationEntry.IDENTITY_PASSWORD, "");
            }
            // The fixed codec and the mobile-data choice are written alongside the identity, so
            // one commit persists them all.
            mConfigurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, mCodecs);
            SipStack.setCodecs_2(mCodecs);
            mConfigurationService.putBoolean(
                    NgnConfigurationEntry.NETWORK_USE_3G,
                    mobiledataCheckBox.isChecked());
            // Commit changes
            if (!mConfigurationService.commit()) {
                Log.e(TAG, "Failed to Commit() configuration");
            }
            // Clearing the flag means a following commitConfiguration does nothing until the base
            // class sets it again.
            mComputeConfiguration = false;
        } // done saving configuration

        // A "Receiver not registered" failure is logged and ignored, while any other
        // IllegalArgumentException is rethrown; either way the flag and reference are reset so
        // onResume builds a fresh receiver.
        if (isSipBroadcastReceiverRegistered) {
            if (mSipBroadCastRecv != null) {
                try {
                    getActivity().unregisterReceiver(mSipBroadCastRecv);
                } catch (IllegalArgumentException e) {
                    if (e.getMessage().contains("Receiver not registered")) {
                        Log.d(TAG, "onPause: Sip Receiver not registered");
                    } else {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
            isSipBroadcastReceiverRegistered = false;
            mSipBroadCastRecv = null;
        }

        // Same unregister pattern for the engine-state receiver.
        if (isEngineBroadcastReceiverRegistered) {
            if (mEngineBroadCastRecv != null) {
                try {
                    getActivity().unregisterReceiver(mEngineBroadCastRecv);
                } catch (IllegalArgumentException e) {
                    if (e.getMessage().contains("Receiver not registered")) {
                        Log.d(TAG, "onPause: Engine Receiver not registered");
                    } else {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }

            isEngineBroadcastReceiverRegistered = false;
            mEngineBroadCastRecv = null;
        }
    }

    /**
     * Handles resume in three steps: a login attempt, the SIP receiver with a status refresh, and
     * the engine receiver; it reads the field views, so it depends on onCreateView having run.
     */
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Uses the raw field lengths rather than the stored values, and only logs in when the SIP
        // service is not already registered, so resuming does not re-register.
        if (mEtIMPI.length() >= AppConfig.SERIAL_LENGTH && mEtPassword.length() >= AppConfig.PIN_LENGTH) {
            Log.d(TAG, "onResume: pin and serial correct length");
            if (!mSipService.isRegistered()) {
                logIn();
            }
        }
        // Registration and connectivity events are only listened for when a valid serial and PIN
        // are stored; the flag prevents a second registration of the same receiver.
        if (isConfigured()) {
            if (!isSipBroadcastReceiverRegistered) {
                mSipBroadCastRecv = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();

                        // Registration Event
                        if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT
                                .equals(action)) {
                            // Registration events update the status text and then refresh the card
                            // status; connectivity changes go to the base class handler.
                            handleRegistrationEvent(intent);
                        } else if (ConnectivityManager.CONNECTIVITY_ACTION
                                .equals(action)) {
                            handleNetworkEvent(context, intent, TAG);
                        } else {
                            Log.d(TAG, "action = " + action);
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter();
                intentFilter
                        .addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                getActivity().registerReceiver(mSipBroadCastRecv, intentFilter);
                isSipBroadcastReceiverRegistered = true;
                Log.d(TAG, "onResume: registered sip receiver.");
            }
            // The card status is refreshed on every resume with a stored configuration, even when
            // the receiver was already registered.
            getCardStatus();
        }

        // The engine receiver is created and registered on each resume and removed in onPause.
        // When the native service reports started=true, logIn runs; this is the path that
        // completes validateAndProcessSerialAndPin after it starts the engine.
        mEngineBroadCastRecv = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.d(TAG, "onReceive()");
                if (NativeService.ACTION_STATE_EVENT.equals(action)) {
                    if (intent.getBooleanExtra("started", false)) {
                        logIn();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
        getActivity().registerReceiver(mEngineBroadCastRecv, intentFilter);
        isEngineBroadcastReceiverRegistered = true;
        Log.d(TAG, "onResume: registered engine receiver.");
    }

    /**
     * Base-class hook for loss of connectivity: shows the no-network message on the red status
     * background and leaves the buttons as they are.
     */
    @Override
    protected void networkDisconnected() {
        Log.d(TAG, "networkDisconnected");
        mStatus.setText("No network available!");
        statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
    }

    /**
     * Maps each registration event type to status text. Missing event extras log an error and
     * return before the refresh, and otherwise getCardStatus runs after every event, so its
     * asynchronous result may replace the text set here.
     */
    private void handleRegistrationEvent(Intent intent) {
        NgnRegistrationEventArgs args = intent
                .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
        if (args == null) {
            Log.e(TAG, "Invalid event args");
            return;
        }
        switch (args.getEventType()) {
        case UNREGISTRATION_NOK:
            mStatus.setText("Failed to disconnect");
            break;
        case UNREGISTRATION_OK:
            mStatus.setText("Not Connected");
            break;
        case REGISTRATION_OK:
            mStatus.setText("Connected");
            break;
        case REGISTRATION_INPROGRESS:
            mStatus.setText("Trying to connect...");
            break;
        case UNREGISTRATION_INPROGRESS:
            mStatus.setText("Trying to disconnect...");
            break;
        case REGISTRATION_NOK:
            mStatus.setText("Not Connected");
            break;
        }
        getCardStatus();
    }

    /**
     * Ids other than the two buttons fall through the switch and do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.screen_serial_pin_getacard_button:
            Log.d(TAG, "screen_serial_pin_getacard_button clicked");
            getACardButtonClicked(view);
            break;
        case R.id.screen_serial_pin_recharge_button:
            Log.d(TAG, "screen_serial_pin_recharge_button clicked");
            rechargeButtonClicked(view);
            break;
        }
    }

    /**
     * With long-enough values, the stack is stopped and the new identity committed before
     * re-registering, either by starting the engine (login then follows from its started
     * broadcast) or by logging in directly. With too-short values, the configuration is still
     * committed, get-a-card is offered, recharge is hidden, and any active registration is
     * dropped.
     */
    private void validateAndProcessSerialAndPin() {
        if (isSerialAndPinValidLength()) {
            mSipService.stopStack();
            commitConfiguration();
            if (!mEngine.isStarted()) {
                ((Main) getEngine().getMainActivity()).startEngine();
            } else {
                logIn();
            }
        } else {
            // hide recharge
            commitConfiguration();
            makeGetACardButtonActive(true);
            makeRechargeButtonActive(false);
            if (mSipService.isRegistered()) {
                mSipService.unRegister();
            }
        }

        // Both branches end by refreshing the status so the screen reflects the newly entered
        // values.
        getCardStatus();
    }

    /**
     * Counts the untrimmed text length, whereas the saved values and getCardStatus use trimmed
     * text.
     */
    private boolean isSerialAndPinValidLength() {
        return mEtIMPI.length() >= AppConfig.SERIAL_LENGTH && mEtPassword.length() >= AppConfig.PIN_LENGTH;
    }

    /**
     * Reads the last committed configuration rather than the current field text; it returns true
     * only when both values are non-null and at least SERIAL_LENGTH and PIN_LENGTH characters
     * long.
     */
    protected boolean isConfigured() {
        /* Retrieve the config fields */
        String a_serialNumber = mConfigurationService.getString(
                NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        String a_pinNumber = mConfigurationService
                .getString(NgnConfigurationEntry.IDENTITY_PASSWORD,
                        NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);
        // Constraints
        if ((a_serialNumber != null && a_serialNumber.length() >= AppConfig.SERIAL_LENGTH)
                && (a_pinNumber != null && a_pinNumber.length() >= AppConfig.PIN_LENGTH)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enabled, clickable and visibility change together, so a hidden recharge button also cannot
     * receive clicks.
     */
    private void makeRechargeButtonActive(boolean action) {
        if (action) {
            mRechargeButton.setEnabled(true);
            mRechargeButton.setClickable(true);
            mRechargeButton.setVisibility(View.VISIBLE);
        } else {
            mRechargeButton.setEnabled(false);
            mRechargeButton.setClickable(false);
            mRechargeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Deactivating greys the button with a multiply colour filter but keeps it visible; activating
     * clears the filter and makes it visible again, undoing the GONE that updateStatus can set.
     */
    private void makeGetACardButtonActive(boolean action) {
        if (action) {
            mGetACardButton.setEnabled(true);
            mGetACardButton.getBackground().setColorFilter(null);
            mGetACardButton.setVisibility(View.VISIBLE);
        } else {
            mGetACardButton.setEnabled(false);
            // set background grey
            mGetACardButton.getBackground().setColorFilter(Color.GRAY,
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * getCardStatus executes this task with the status URL, PIN, serial and product. Its display
     * override passes the reply to updateBalance, which can chain to displayCardActiveState and
     * then updateStatus, so later steps may overwrite text set by earlier ones.
     */
    private class GetCardStatus extends ReadCardStatusJSONFeedTask {

        protected void display(CardStatus cardStatus) {
            Log.d(TAG, "Display: result " + cardStatus.getDescription());
            updateBalance(cardStatus);
        }

        /* Change the Background colour and interface based on status received. */
        void updateStatus(CardStatus cardStatus) {
            if (!checkNetworkConnection(TAG)) {
                // The message depends on the mobile-data setting: with it on, any missing network
                // is reported, otherwise the missing link is reported as Wi-Fi.
                if (mConfigurationService.getBoolean(
                        NgnConfigurationEntry.NETWORK_USE_3G, false)) {
                    mStatus.setText("No network available!");
                } else {
                    mStatus.setText("No WIFI available!");
                }
                mBalance.setText("");
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                mRechargeButton.setEnabled(false);
                mRechargeButton.setVisibility(View.GONE);
            } else if (!isConfigured()) {
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                mStatus.setText("Serial & PIN Required");
                mBalance.setText("");
                setHelpText(CONFIG_STATE.NOT_CONFIGURED_T);
                mRechargeButton.setEnabled(false);
                mRechargeButton.setVisibility(View.GONE);
            } else {
                if (cardStatus.getActive() == CardStatusActiveTypes.CARD_ACTIVE) {
                    // An active card only shows green and Connected while the SIP service is
                    // registered; otherwise the screen turns red, the balance is blanked and
                    // recharge is hidden even though the card is valid.
                    if (mSipService.isRegistered()) {
                        // card balance sentence is formatted in
                        // displayCardActiveState
                        statusLayout
                                .setBackgroundColor(Color.parseColor(AppConfig.HEX_GREEN_BACKGROUND));
                        mStatus.setText("Connected");
                        if (cardStatus.getFundsLeft() > 0) {
                            setHelpText(CONFIG_STATE.CONFIGURED_WITH_BALANCE_T);
                        } else {
                            setHelpText(CONFIG_STATE.CONFIGURED_NO_BALANCE_T);
                        }
                        mGetACardButton.setEnabled(false);
                        mGetACardButton.setVisibility(View.GONE);
                        mRechargeButton.setEnabled(true);
                        mRechargeButton.setClickable(true);
                        mRechargeButton.setVisibility(View.VISIBLE);
                    } else {
                        statusLayout
                                .setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                        mBalance.setText("");
                        mStatus.setText("Not Connected");
                        mRechargeButton.setEnabled(false);
                        mRechargeButton.setClickable(false);
                        mRechargeButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * The stored configuration is checked first, then the network; with no network only the
         * balance is blanked and the rest is left for updateStatus and the other handlers.
         */
        private void updateBalance(CardStatus cardStatus) {
            if (!isConfigured()) {
                // card not configured.
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                mBalance.setText("");
                setHelpText(CONFIG_STATE.NOT_CONFIGURED_T);
            } else {
                if (!checkNetworkConnection(TAG)) {
                    mBalance.setText("");
                    return;
                }
                // Success shows the card's active state and swaps get-a-card for recharge. An
                // authentication failure and any other code both restore the get-a-card button,
                // but only the authentication failure changes the status text.
                switch (cardStatus.getCode()) {
                case CARD_CODE_SUCCESS: // success!
                    displayCardActiveState(cardStatus);
                    makeGetACardButtonActive(false);
                    makeRechargeButtonActive(true);
                    break;
                case CARD_CODE_AUTH_FAILURE: // invalid pin or serial
                                             // number.
                    mStatus.setText("Invalid PIN or Serial Number");
                    mBalance.setText("");
                    setHelpText(CONFIG_STATE.NOT_CONFIGURED_T);
                    statusLayout
                            .setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                    makeRechargeButtonActive(false);
                    makeGetACardButtonActive(true);
                    break;
                default: // invalid card for some other reason
                    statusLayout
                            .setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                    setHelpText(CONFIG_STATE.NOT_CONFIGURED_T);
                    makeRechargeButtonActive(false);
                    makeGetACardButtonActive(true);
                    break;
                }
            }
        }

        /**
         * Consignment and active cards show the balance with two decimals under Locale.US, so 12.5
         * funds always display as "Balance $12.50" with a dot. Funds above zero advance the help
         * to step 3, and zero or less stops at step 2. Every case then passes to updateStatus.
         */
        void displayCardActiveState(CardStatus cardStatus) {
            switch (cardStatus.getActive()) {
            case CARD_CONSIGNMENT:
            case CARD_ACTIVE:
                String balanceText = String.format(Locale.US, "Balance $%.2f",
                        cardStatus.getFundsLeft());
                mBalance.setText(balanceText);
                if (cardStatus.getFundsLeft() > 0) {
                    setHelpText(CONFIG_STATE.CONFIGURED_WITH_BALANCE_T);
                } else {
                    setHelpText(CONFIG_STATE.CONFIGURED_NO_BALANCE_T);
                }
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_GREEN_BACKGROUND));
                break;
            // Expired, inactive, blocked, pending, stock and unknown cards all blank the balance,
            // turn red and return the help to step 1, differing only in the status text.
            case CARD_EXPIRED:
                mStatus.setText("Card Expired");
                mBalance.setText("");
                setHelpText(CONFIG_STATE.NOT_CONFIGURED_T);
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                break;
            case CARD_INACTIVE:
            case CARD_BLOCKED_FRAUD:
            case CARD_BLOCKED_STOLEN:
            case CARD_PENDING:
            case CARD_STOCK:
            case CARD_UNKNOWN:
                mStatus.setText("Invalid Card");
                mBalance.setText("");
                setHelpText(CONFIG_STATE.NOT_CONFIGURED_T);
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                break;
            }
            // get the status of the card
            updateStatus(cardStatus);
        }
    }

    /**
     * Nothing is sent while either field is empty. Otherwise the trimmed values are
     * length-checked, and only with a network connection is the status task started; its reply
     * arrives later through GetCardStatus.display.
     */
    private void getCardStatus() {
        String serialNumber = null;
        String pin = null;

        if (mEtIMPI.length() == 0 || mEtPassword.length() == 0) {
            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
            mStatus.setText("Serial & PIN Required");
            mBalance.setText("");
            setHelpText(CONFIG_STATE.NOT_CONFIGURED_T);
            return;
        }

        if (mEtIMPI.length() > 0) {
            Editable impi = mEtIMPI.getText();
            if (impi != null) {
                serialNumber = impi.toString().trim();
            } else {
                Log.e(TAG, "getStatus: impi is null.");
            }
        }

        if (mEtPassword.length() > 0) {
            Editable a_Password = mEtPassword.getText();
            if (a_Password != null) {
                pin = a_Password.toString().trim();
            } else {
                Log.e(TAG, "getStatus: password is null.");
            }
        }

        // The check uses trimmed text, so "  12 " counts as two characters here even though the
        // raw field length is five.
        if ((serialNumber != null && serialNumber.length() >= AppConfig.SERIAL_LENGTH)
                && (pin != null && pin.length() >= AppConfig.PIN_LENGTH)) {
            // has Internet access
            if (checkNetworkConnection(TAG)) {
                new GetCardStatus().execute(
                        AppConfig.CARDSTATUS_URL,
                        pin, serialNumber, AppConfig.APP_PRODUCT);
            } else {
                if (mConfigurationService.getBoolean(
                        NgnConfigurationEntry.NETWORK_USE_3G, false)) {
                    mStatus.setText("No network available!");
                } else {
                    mStatus.setText("No WIFI available!");
                }
                mBalance.setText("");
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
            }
        } else {
            // Values that are present but too short are reported as invalid, and get-a-card is
            // offered instead of recharge.
            if (mEtIMPI.length() > 0 && mEtPassword.length() > 0) {
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                mStatus.setText("Invalid PIN or Serial Number");
                mBalance.setText("");
                makeRechargeButtonActive(false);
                makeGetACardButtonActive(true);
            } else {
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                mStatus.setText("Serial & PIN Required");
                mBalance.setText("");
                makeRechargeButtonActive(false);
                makeGetACardButtonActive(true);
            }
        }
    }

    /**
     * The configuration is committed before anything else, so the SIP service registers with the
     * values currently in the fields rather than older ones.
     */
    private void logIn() {
        commitConfiguration();

        // Without a network it shows the same messages as getCardStatus and returns before
        // attempting registration or a status request.
        if (!checkNetworkConnection(TAG)) {
            if (mConfigurationService.getBoolean(
                    NgnConfigurationEntry.NETWORK_USE_3G, false)) {
                mStatus.setText("No network available!");
            } else {
                mStatus.setText("No WIFI available!");
            }
            mBalance.setText("");
            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
            return;
        }

        // check that serial and/or pin is not too short
        if (mEtIMPI.length() >= AppConfig.SERIAL_LENGTH && mEtPassword.length() >= AppConfig.PIN_LENGTH) {
            makeGetACardButtonActive(false);
            if (!mSipService.isRegistered()) {
                mSipService.register(getActivity());
            }
        } else {
            makeGetACardButtonActive(true);
        }
        /* get the card status */
        getCardStatus();
    }

    /*
     * Call Get a Card only when clicking the Get a card button (rather than on
     * startup).
     */
    private void getACardButtonClicked(View view) {
        // The request is sent with an empty promo code and email and advertising set to the string
        // "false".
        String promoCode = "";
        String emailAddress = "";
        String advertising = "false";
        String a_alertTitle; // title to be displayed if there is no network
        String a_alertMessage; // message to be displayed if there is no network
        AlertDialog a_alertDialog;
        Log.d(TAG, "getACardButtonClicked: clicked");
        // With no network a dialog is shown and no request is made, so the button and fields stay
        // enabled.
        if (!checkNetworkConnection(TAG)) {
            a_alertTitle = "Unable to get a card";
            a_alertMessage = "No network connection.";
            a_alertDialog = CustomDialog2.create(getActivity(), a_alertTitle,
                    a_alertMessage, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
            a_alertDialog.show();
        } else {
            // The button and both fields are disabled while the request runs; GetACard.display
            // re-enables the fields whatever the result.
            mStatus.setText("Retrieving Card Details");
            // disable the get a card button
            mGetACardButton.setEnabled(false);
            // set button background grey
            mGetACardButton.getBackground().setColorFilter(Color.GRAY,
                    PorterDuff.Mode.MULTIPLY);
            // disable the serial & pin
            mEtIMPI.setEnabled(false);
            mEtPassword.setEnabled(false);
            // Parameter order matters to the task: product, promo code, email, advertising flag,
            // URL, then the Android ID.
            new GetACard()
                    .execute(AppConfig.APP_PRODUCT,
                            promoCode,
                            emailAddress,
                            advertising,
                            AppConfig.GETCARD_URL,
                            phoneID);
        }
    }

    /**
     * The bold step marks where the user is: step 1 when not configured; step 1 done and step 2
     * bold when configured without balance; steps 1 and 2 done and step 3 bold when there is a
     * balance.
     */
    private void setHelpText(CONFIG_STATE state) {
        switch (state) {
        case NOT_CONFIGURED_T:
            mStep1.setText(R.string.string_step_1);
            mStep1.setTypeface(null, Typeface.BOLD);
            mStep2.setText(R.string.string_step_2);
            mStep2.setTypeface(null, Typeface.NORMAL);
            mStep3.setText(R.string.string_step_3);
            mStep3.setTypeface(null, Typeface.NORMAL);
            break;
        case CONFIGURED_NO_BALANCE_T:
            mStep1.setText(R.string.string_step_1_done);
            mStep1.setTypeface(null, Typeface.NORMAL);
            mStep2.setText(R.string.string_step_2);
            mStep2.setTypeface(null, Typeface.BOLD);
            mStep3.setText(R.string.string_step_3);
            mStep3.setTypeface(null, Typeface.NORMAL);

            break;
        case CONFIGURED_WITH_BALANCE_T:
            mStep1.setText(R.string.string_step_1_done);
            mStep1.setTypeface(null, Typeface.NORMAL);
            mStep2.setText(R.string.string_step_2_done);
            mStep2.setTypeface(null, Typeface.NORMAL);
            mStep3.setText(R.string.string_step_3);
            mStep3.setTypeface(null, Typeface.BOLD);
            break;
        }
    }

    /**
     * The three help states that setHelpText can show, chosen from configuration and balance.
     */
    private enum CONFIG_STATE {
        NOT_CONFIGURED_T, CONFIGURED_NO_BALANCE_T, CONFIGURED_WITH_BALANCE_T
    }

    /*
     * Recharge button execution. If there is no network or the serial number
     * and pin are not set, show an error dialog. Otherwise switch to the
     * dialler tab.
     */
    private void rechargeButtonClicked(View view) {

        String a_alertTitle; // title to be displayed if the pin or serial is
                             // not set
        String a_alertMessage; // message to be displayed if the pin or serial
                               // is not set
        AlertDialog a_alertDialog;

        // Reads the stored configuration rather than the fields, so edits that have not yet been
        // committed are not considered here.
        String serialNumber = mConfigurationService.getString(
                NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        String pinNumber = mConfigurationService.getString(
                NgnConfigurationEntry.IDENTITY_PASSWORD,
                NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

        Log.d(TAG, "rechargeButtonClicked clicked");

        // The no-network case gets its own dialog before the serial and PIN are checked.
        if (!checkNetworkConnection(TAG)) {
            a_alertTitle = "Unable to Recharge";
            a_alertMessage = "No network connection.";
            a_alertDialog = CustomDialog2.create(getActivity(), a_alertTitle,
                    a_alertMessage, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
            a_alertDialog.show();
        } else if (!checkNetworkConnection(TAG) || !(serialNumber != null
                && serialNumber.length() >= AppConfig.SERIAL_LENGTH)
                || !(pinNumber != null && pinNumber.length() >= AppConfig.PIN_LENGTH)) {

            // Reached when the stored serial or PIN is missing or shorter than the configured
            // minimum.
            Log.d(TAG, "rechargeButtonClicked no serial or pin");
            a_alertTitle = "Unable to Recharge";
            a_alertMessage = "Serial or PIN not set.";
            a_alertDialog = CustomDialog2.create(getActivity(), a_alertTitle,
                    a_alertMessage, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
            a_alertDialog.show();
        } else { // valid card, show dialler tab
            // disable the recharge button so if the user returns more requests
            // are not executed
            mRechargeButton.setEnabled(false);
            // The button is disabled before switching to the recharge tab of the main pager, so
            // returning to this screen does not allow a second request until the status refresh
            // re-enables it.
            Main.viewPager.setCurrentItem(Main.MyPagerAdapter.TAB_ID_RECHARGE);
        }
    }

    /**
     * Saves the fields like onPause does, and also writes the network realm, but not the
     * mobile-data choice, which the checkbox listener commits itself. It only acts when
     * mComputeConfiguration is set, then clears it, so calling it twice in a row writes once.
     */
    private void commitConfiguration() {
        if (mComputeConfiguration) {
            // save configuration values
            mConfigurationService.putString(
                    NgnConfigurationEntry.NETWORK_REALM, AppConfig.SIP_PROXY_ADDRESS);

            if (mEtIMPI.length() > 0) {
                Editable impi = mEtIMPI.getText();
                if (impi != null) {
                    String a_impi = impi.toString().trim();
                    // For example, a serial of "1234" and realm R give the display name "1234",
                    // the IMPI "1234" and the IMPU "sip:1234@R".
                    String a_impu = "sip:" + a_impi + "@" + realm;
                    mConfigurationService.putString(
                            NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, a_impi);
                    mConfigurationService.putString(
                            NgnConfigurationEntry.IDENTITY_IMPU, a_impu);
                    mConfigurationService.putString(
                            NgnConfigurationEntry.IDENTITY_IMPI, a_impi);
                } else {
                    Log.e(TAG, "logIn: impi is null.");
                }
            } else if (mEtIMPI.length() == 0) {
                Log.d(TAG, "logIn: serial is blank");
                mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, "");
                mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, "");
                mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, "");
            }

            if (mEtPassword.length() > 0) {
                Editable password = mEtPassword.getText();
                if (password != null) {
                    mConfigurationService.putString(
                            NgnConfigurationEntry.IDENTITY_PASSWORD, password
                                    .toString().trim());
                } else {
                    Log.e(TAG, "onPause: password is null.");
                }
            } else if (mEtPassword.length() == 0) {
                Log.d(TAG, "logIn: pin is blank");
                mConfigurationService.putString(
                        NgnConfigurationEntry.IDENTITY_PASSWORD, "");
            }
            // The codec is re-applied to the stack on every committed save, matching the value
            // stored under MEDIA_CODECS.
            mConfigurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS,
                    mCodecs);
            SipStack.setCodecs_2(mCodecs);
            // Commit changes
            if (!mConfigurationService.commit()) {
                Log.e(TAG, "Failed to Commit() configuration");
            } else {
                Log.d(TAG, "Configuration committed.");
            }
            mComputeConfiguration = false;
        }
    }

    /**
     * Reply handler for the get-a-card request: it fills in the new card on success, or explains
     * the failure in a dialog.
     */
    private class GetACard extends GetACardJSONFeedTask {
        protected void display(Card card) {
            GetACardResultCode cardCode = card.getGetACardResultCode();
            String a_Message = "Unable to Get a Card."; // message to be displayed
                                                        // if the response is not
                                                        // successful
            String a_alertTitle = "Get A Card"; // title to be displayed if the
                                                // response is not successful
            boolean good_response = false;

            Log.d(TAG, "GetACardJSONFeedTask: display result "
                    + card.getGetACardResultCode()
                    + " serial " + card.getSerialNumber());

            // On success the returned serial and PIN are written into the fields and validated
            // immediately, which commits them and starts the engine or logs in. Each failure code
            // only changes the dialog message, and a code with no case keeps the default "Unable
            // to Get a Card." text.
            switch (cardCode) {
            case GETACARD_SUCCESS:
                good_response = true;
                mEtIMPI.setText(card.getSerialNumber());
                mEtPassword.setText(card.getPin());
                validateAndProcessSerialAndPin();
                break;
            case GETACARD_NO_CARDS_LEFT:
                a_Message = "Due to demand there are currently no online cards available. Please try again later.";
                break;
            case GETACARD_EXCEEDED_CARDS_LIMIT:
                a_Message = "You have exceeded the 'Get a Card' daily limit.";
                break;
            case GETACARD_CANT_GET_SERIAL_OR_PIN:
                a_Message = "Error getting serial and pin.";
                break;
            case GETACARD_UNKNOWN:
                a_Message = "An unexpected error has occurred. Please try again later.";
                break;
            }

            // A failure re-enables the button and clears its grey filter so the user can retry; a
            // success keeps it disabled and grey.
            if (!good_response) {
                mGetACardButton.setEnabled(true);
                mGetACardButton.getBackground().setColorFilter(null);
                AlertDialog a_alertDialog = CustomDialog2.create(
                        getActivity(), a_alertTitle, a_Message, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Do nothing
                            }
                        });
                a_alertDialog.show();
            } else {
                mGetACardButton.setEnabled(false);
                // set button background grey
                mGetACardButton.getBackground().setColorFilter(Color.GRAY,
                        PorterDuff.Mode.MULTIPLY);
            }
            // The fields are re-enabled in both outcomes, since getACardButtonClicked disabled
            // them before the request.
            mEtIMPI.setEnabled(true);
            mEtPassword.setEnabled(true);
            // The final refresh shows the new card's balance on success, or the current state on
            // failure.
            getCardStatus();
        }
    }
}
