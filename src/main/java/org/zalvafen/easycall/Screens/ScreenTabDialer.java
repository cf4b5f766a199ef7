/*
 * Drives the dialer tab: it builds the keypad view, shows a red or green status bar with
 * connection text, and looks up the card's balance and state from a web service. The initial
 * status comes from network and SIP registration checks in onCreateView. After that, it is
 * refreshed by getCardStatus, which runs on resume, when the tab becomes visible, and on each
 * registration broadcast. The GetCardStatus task's callbacks are the only code that sets cardValid
 * to true, and every keypad press is ignored until it is. The broadcast receiver is registered in
 * onResume and torn down in onPause, and the isReceiverRegistered flag keeps those two calls
 * paired.
 */
package org.zalvafen.easycall.Screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.zalvafen.easycall.AppConfig;
import org.zalvafen.easycall.CardStatus;
import org.zalvafen.easycall.CardStatusActiveTypes;
import org.zalvafen.easycall.Main;
import org.zalvafen.easycall.R;
import org.zalvafen.easycall.ReadCardStatusJSONFeedTask;
import org.zalvafen.easycall.Utils.DialerUtils;

/**
 * The ScreenTabDialer shows the ui for the dialer, status, balance and any other starting info
 *
 */
public class ScreenTabDialer extends BaseScreen2 {

    /**
     * Used as the log tag, and also handed to the base-class helpers checkNetworkConnection and
     * handleNetworkEvent.
     */
    private static String TAG = ScreenTabDialer.class.getCanonicalName();

    /**
     * Holds the number being composed. The keyboard is disabled, so its text changes only through
     * appendText and the delete, call and video cases of mOnDialerClick.
     */
    private EditText mEtNumber;
    private TextView mStatus;
    private TextView mBalance;
    /**
     * Its background colour is the main status signal: red for any unusable state, green when
     * connected or when the card is active.
     */
    private RelativeLayout statusLayout;

    private final INgnConfigurationService mConfigurationService;
    private BroadcastReceiver mSipBroadCastRecv;
    /**
     * Keeps onResume from registering a second receiver, and keeps onPause from unregistering one
     * that was never registered.
     */
    private boolean isReceiverRegistered;
    /**
     * Gates every short keypad press. It starts false, becomes true only in updateStatus when the
     * card is CARD_ACTIVE and SIP is registered, and is set back to false on each failure path of
     * the card lookup.
     */
    private boolean cardValid = false;
    /**
     * Set only at the end of onCreateView, so fragmentBecameVisible cannot start a card lookup
     * whose callbacks would write to view fields that are still null.
     */
    private boolean initialised = false;

    /**
     * Only Numbers is ever assigned here, and the text watcher adjusts focusability only in that
     * mode.
     */
    enum PhoneInputType {
        Numbers,
        Text
    }

    private PhoneInputType mInputType;

    private final INgnSipService mSipService;

    /**
     * The services are fetched once into final fields, so every later method reads and writes
     * through the same configuration and SIP service instances.
     */
    public ScreenTabDialer() {
        super();
        Log.d(TAG, "ScreenTabDialer");
        initialised = false;
        mConfigurationService = getEngine().getConfigurationService();
        mSipService = getEngine().getSipService();

        mInputType = PhoneInputType.Numbers;

    }

    @Override
    public void fragmentBecameVisible() {
        Log.d(TAG, "fragmentBecameVisible");

        // Repeats the card lookup each time the tab is shown, but only once onCreateView has bound
        // the views.
        if (initialised) {
            getCardStatus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment's returned view is attached by the fragment
        // framework, not by the inflater.
        View view = inflater.inflate(R.layout.screen_tab_dialer, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mEtNumber = (EditText) view.findViewById(R.id.screen_tab_dialer_editText_number);
        mInputType = PhoneInputType.Numbers;

        mBalance = (TextView) view.findViewById(R.id.screen_tab_dialer_balance);
        mStatus = (TextView) view.findViewById(R.id.screen_tab_dialer_status);
        statusLayout = (RelativeLayout) view.findViewById(R.id.screen_tab_dialer_relativeLayout_status);

        // Picks the first status without waiting for the card lookup. NETWORK_USE_3G only changes
        // the wording: with no connectivity and the flag unset (default false), the bar reads "No
        // WIFI available!" on red.
        if (!checkNetworkConnection(TAG)) {
            if (mConfigurationService.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false)) {
                mStatus.setText("No network available!");
            } else {
                mStatus.setText("No WIFI available!");
            }
            mBalance.setText("");
            // The red background marks any not-usable state; green marks connected or
            // active.
            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
        } else {
            // CONNECTING and TERMINATING are both shown as not connected before isRegistered is
            // even consulted.
            if (mSipService.getRegistrationState() == NgnSipSession.ConnectionState.CONNECTING ||
                    mSipService.getRegistrationState() == NgnSipSession.ConnectionState.TERMINATING) {
                mStatus.setText("Not Connected");
                mBalance.setText("");
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
            } else {
                // The balance is not cleared when connected, because the card lookup fills it in
                // later.
                if (mSipService.isRegistered()) {
                    mStatus.setText("Connected");
                    statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_GREEN_BACKGROUND));
                } else {
                    //TODO double check if there is not a better way of showing that the connection needs to be checked
                    mStatus.setText("Not Connected");
                    mBalance.setText("");
                    statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                }
            }
        }

        // setup the dialer
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_0, R.drawable.kp_zero, 0, mOnDialerClick);
        // mOnDialerClick parses the clicked view's tag as an integer and maps 0–9 to digits, 10 to
        // *, 11 to #, 13 to call and 15 to delete, so the numbers passed here must line up with
        // those cases.
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_1, R.drawable.kp_one, 1, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_2, R.drawable.kp_two, 2, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_3, R.drawable.kp_three, 3, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_4, R.drawable.kp_four, 4, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_5, R.drawable.kp_five, 5, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_6, R.drawable.kp_six, 6, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_7, R.drawable.kp_seven, 7, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_8, R.drawable.kp_eight, 8, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_9, R.drawable.kp_nine, 9, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_star, R.drawable.kp_star, 10, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_sharp, R.drawable.kp_sharp, 11, mOnDialerClick);
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_audio, R.drawable.kp_call, 13, mOnDialerClick);

        // display "spacer" in video button's position
        DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_spacer, "", "", 0, null);

        // no add contact button
        // display "delete" button
        DialerUtils.setDialerImageBackgroundButton(view, R.id.screen_tab_dialer_button_del, R.drawable.backspace_default, 15, mOnDialerClick);
        // TYPE_NULL suppresses the soft keyboard, and the field starts unfocusable, so digits can
        // only arrive from the on-screen keypad.
        mEtNumber.setInputType(InputType.TYPE_NULL);
        mEtNumber.setFocusable(false);
        mEtNumber.setFocusableInTouchMode(false);
        // Once the field holds text, for example after the first digit, it becomes focusable so a
        // touch can move the cursor. appendText and delete work at that cursor through
        // getSelectionStart. If the field is emptied again, it loses focusability.
        mEtNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mInputType == PhoneInputType.Numbers) {
                    boolean hasText = mEtNumber.getText().toString().length() > 0;
                    mEtNumber.setFocusableInTouchMode(hasText);
                    mEtNumber.setFocusable(hasText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A long press on 0 inserts "+" at the cursor. Returning true consumes the event, so the
        // ordinary click handler does not also add a 0. This path does not go through the
        // cardValid check.
        view.findViewById(R.id.screen_tab_dialer_button_0).setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        appendText("+");
                        return true;
                    }
                }
        );

        // Must stay after every view field is assigned, because fragmentBecameVisible relies on
        // this flag to know the views exist.
        initialised = true;
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (!isReceiverRegistered) {
            // A new receiver is built on each registering resume, since onPause discards the
            // previous one by setting it to null.
            mSipBroadCastRecv = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    // REGISTRATION Events
                    if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                        handleRegistrationEvent(intent);
                    }
                    // Network state changed
                    else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        handleNetworkEvent(context, intent, TAG);
                    } else {
                        Log.d(TAG, "action = " + action);
                    }
                }
            };

            final IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT); // to update the registration status
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // to check the network availability
            // Registered on the activity, so onPause must unregister it through the same activity.
            // Registration events update the text, and connectivity changes go to the base-class
            // handler.
            getActivity().registerReceiver(mSipBroadCastRecv, intentFilter);
            isReceiverRegistered = true;
            Log.d(TAG, "onResume: registered receiver.");
        }

        // Runs on every resume, even when the receiver was already registered, so status and
        // balance are refreshed each time the screen returns.
        getCardStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // An IllegalArgumentException saying the receiver was not registered is only logged, and
        // any other one is rethrown. In the tolerated case the flag and field are still reset, so
        // the next onResume registers a fresh receiver.
        if (isReceiverRegistered && mSipBroadCastRecv != null) {
            try {
                Log.d(TAG, "onPause: unregisterReceiver.");
                getActivity().unregisterReceiver(mSipBroadCastRecv);
            } catch (IllegalArgumentException e) {
                if (!e.getMessage().contains("Receiver not registered")) {
                    e.printStackTrace();
                    throw e;
                } else {
                    Log.d(TAG, "onDestroy: Receiver not registered");
                }
            }
            isReceiverRegistered = false;
            mSipBroadCastRecv = null;
        }
    }

    /**
     * Reads the registration details from the EXTRA_EMBEDDED parcelable. It only changes the
     * status text; colour, balance and cardValid are left to the card lookup that follows. Event
     * types not listed in the switch keep the current text but still trigger the lookup.
     */
    protected void handleRegistrationEvent(Intent intent) {
        final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
        if (args == null) {
            Log.e(TAG, "Invalid event args");
        } else {
            switch (args.getEventType()) {
                case REGISTRATION_NOK:
                    mStatus.setText("Not Connected");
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
                case UNREGISTRATION_NOK:
                    mStatus.setText("Failed to disconnect");
                    break;
            }
            getCardStatus();
        }
    }

    /**
     * Reads the identity (IMPI) and password from configuration and requires at least
     * AppConfig.SERIAL_LENGTH and AppConfig.PIN_LENGTH characters before querying. The offline and
     * invalid-credential branches change only the display, not cardValid.
     */
    protected void getCardStatus() {
        String serialNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        String pin = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD,
                NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);
        //Check to see if the preference pin is valid.
        if (serialNumber != null && serialNumber.length() >= AppConfig.SERIAL_LENGTH && pin != null && pin.length() >= AppConfig.PIN_LENGTH) {
            if (checkNetworkConnection(TAG)) {

                // A new task object is created per lookup. Its parameters are URL, PIN, serial
                // number and product, in that order, which is the order the task receives them.
                new GetCardStatus().execute(AppConfig.CARDSTATUS_URL, pin, serialNumber, AppConfig.APP_PRODUCT);
            } else {
                if (mConfigurationService.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false)) {
                    mStatus.setText("No network available!");
                } else {
                    mStatus.setText("No WIFI available!");
                }
                mBalance.setText("");
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
            }
        } else {
            // Too-short or missing credentials never reach the network. The bar goes red with an
            // explanatory message instead.
            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
            mStatus.setText("Invalid PIN or Serial Number");
            mBalance.setText("");
        }
    }

    @Override
    protected void networkDisconnected() {
        Log.d(TAG, "networkDisconnected");

        if (mConfigurationService.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false)) {
            mStatus.setText("No network available!");
        } else {
            mStatus.setText("No WIFI available!");
        }
        mBalance.setText("");
        statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
    }

    /**
     * Every press is dropped while cardValid is false. Otherwise
     * ScreenAV.checkAndSwitchToActiveCall runs first, and the press is handled by its tag index.
     */
    private final View.OnClickListener mOnDialerClick = new View.OnClickListener() {
        public void onClick(View v) {
            int index = Integer.parseInt(v.getTag().toString());

            final String sNumber = mEtNumber.getText().toString();
            if (cardValid) {
                ScreenAV.checkAndSwitchToActiveCall();


                if (index == 12) {    // Video call click handler, video calls are not supported
                    if (mSipService.isRegistered() && !NgnStringUtils.isNullOrEmpty(sNumber)) {
                        mEtNumber.setText(NgnStringUtils.emptyValue());
                    }
                } else if (index == 15) {    // Delete click handler
                    // Removes the character just before the cursor. For example, "1234" with the
                    // cursor at 2 becomes "134" with the cursor at 1; at position 0 nothing
                    // happens.
                    int currentPosition = mEtNumber.getSelectionStart();
                    if (currentPosition > 0) {
                        StringBuilder strBuilder = new StringBuilder(sNumber);
                        strBuilder.delete(currentPosition - 1, currentPosition);
                        mEtNumber.setText(strBuilder.toString());
                        mEtNumber.setSelection(currentPosition - 1);
                    }
                } else if (index == 13) {    // Call click handler
                    // A call needs SIP registration and a non-empty number. The field is cleared
                    // only after makeCall has been issued.
                    if (mSipService.isRegistered() && !NgnStringUtils.isNullOrEmpty(sNumber)) {
                        makeCall(sNumber, NgnMediaType.Audio, Main.MyPagerAdapter.TAB_ID_DIALER);
                        mEtNumber.setText(NgnStringUtils.emptyValue());
                    }
                } else if (index == 14) {    //  Call click handler
                    if (mSipService.isRegistered() && !NgnStringUtils.isNullOrEmpty(sNumber)) {
                        makeCall(sNumber, NgnMediaType.Audio, Main.MyPagerAdapter.TAB_ID_DIALER);
                        mEtNumber.setText(NgnStringUtils.emptyValue());
                    }
                } else {
                    // Any other index inserts a single character: 10 gives "*", 11 gives "#", and
                    // other values give their decimal digits.
                    String str = "";

                    if (index == 10) { // *
                        str = "*";
                    } else if (index == 11) { // #
                        str = "#";
                    } else {
                        str = Integer.toString(index);
                    }

                    appendText(str);
                }
            }
        }
    };

    /**
     * Result handler for the card lookup. display calls updateBalance, which calls
     * displayCardActiveState only on CARD_CODE_SUCCESS, which in turn always calls updateStatus.
     * Because of this chain, status colour and cardValid are decided last by updateStatus when the
     * lookup succeeds.
     */
    private class GetCardStatus extends ReadCardStatusJSONFeedTask {

        @Override
        protected void display(CardStatus cardStatus) {
            Log.d("ScreenTabDialer:display", "result " + cardStatus.getDescription());

            updateBalance(cardStatus);
        }

        /**
         * the function to updated the status of the card from the web site and then to the
         * balance & card status description for the user
         *
         * @param cardStatus
         */
        protected void updateStatus(CardStatus cardStatus) {
            String serialNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                    NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
            String pin = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD,
                    NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

            // The connectivity check is repeated here because the network may have dropped while
            // the lookup was running. Going offline clears cardValid.
            if (!checkNetworkConnection(TAG)) {    //check if WIFI is connected
                mStatus.setText("No WIFI available!");
                mBalance.setText("");
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                cardValid = false;
            } else {
                // Uses a fixed minimum of 4 characters for both PIN and serial number, rather than
                // the AppConfig lengths checked in getCardStatus.
                if (pin.length() >= 4 && serialNumber.length() >= 4) {
                    // Only CARD_ACTIVE changes anything here, so other states keep the text and
                    // cardValid set by displayCardActiveState. An active card still counts as
                    // invalid if SIP is not registered.
                    if (cardStatus.getActive() == CardStatusActiveTypes.CARD_ACTIVE) {
                        if (mSipService.isRegistered()) {
                            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_GREEN_BACKGROUND));
                            mStatus.setText("Connected");
                            cardValid = true;
                        } else {
                            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                            mStatus.setText("Not Connected");
                            mBalance.setText("");
                            cardValid = false;
                        }
                    }
                } else {
                    statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                    mStatus.setText("Serial & PIN Required");
                    mBalance.setText("");
                    cardValid = false;
                }
            }
        }

        /**
         * Sorts the lookup result by response code. An authentication failure and any unlisted
         * code both clear cardValid, while success hands over to displayCardActiveState.
         */
        private void updateBalance(CardStatus cardStatus) {
            String serialNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                    NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
            String pin = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD,
                    NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

            // Short credentials turn the bar red and clear the balance without touching the status
            // text or cardValid.
            if (pin.length() < 4 || serialNumber.length() < 4) {
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                mBalance.setText("");
            } else {
                if (!checkNetworkConnection(TAG)) {
                    mBalance.setText("");
                } else {
                    switch (cardStatus.getCode()) {
                        case CARD_CODE_AUTH_FAILURE:
                            mStatus.setText("Invalid PIN or Serial Number");
                            mBalance.setText("");
                            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                            cardValid = false;
                            break;
                        case CARD_CODE_SUCCESS:
                            displayCardActiveState(cardStatus);
                            break;
                        default:
                            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                            cardValid = false;
                            break;
                    }
                }
            }
        }

        protected void displayCardActiveState(CardStatus cardStatus) {
            // The blocked, inactive, pending, stock and unknown states all show "Invalid Card",
            // and expired shows "Card Expired"; each clears cardValid. Consignment and active show
            // the balance in green.
            switch (cardStatus.getActive()) {
                case CARD_INACTIVE:
                case CARD_BLOCKED_FRAUD:
                case CARD_BLOCKED_STOLEN:
                case CARD_PENDING:
                case CARD_STOCK:
                case CARD_UNKNOWN:
                    mStatus.setText("Invalid Card");
                    mBalance.setText("");
                    statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                    cardValid = false;
                    break;
                case CARD_EXPIRED:
                    mStatus.setText("Card Expired");
                    mBalance.setText("");
                    statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                    cardValid = false;
                    break;
                case CARD_CONSIGNMENT:
                case CARD_ACTIVE:
                    // Formats the funds to two decimals, so 12.5 becomes "Balance $12.50".
                    // String.format without a locale uses the device default, which decides the
                    // decimal separator.
                    String balanceText = String.format("Balance $%.2f", cardStatus.getFundsLeft());
                    mBalance.setText(balanceText);
                    statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_GREEN_BACKGROUND));
                    break;
            }

            // Called whatever the active state is, so updateStatus gets the final say on
            // connection text and on enabling the keypad.
            updateStatus(cardStatus);
        }
    }

    /**
     * Inserts at the cursor and then places the cursor one character after the insertion point.
     * For example, "12" with the cursor at 1 plus "5" gives "152" with the cursor at 2. The +1
     * matches the single-character strings every caller passes.
     */
    private void appendText(String textToAppend) {
        int position = mEtNumber.getSelectionStart();

        StringBuilder strBuilder = new StringBuilder(mEtNumber.getText().toString());
        strBuilder.insert(position, textToAppend);
        mEtNumber.setText(strBuilder.toString());
        mEtNumber.setSelection(position + 1);
    }
}
