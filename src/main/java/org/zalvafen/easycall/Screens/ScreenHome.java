/*
 * Drives the home screen: a status bar that reports network, SIP registration and card status with
 * its balance, and a grid of shortcuts to other screens. onCreate and onResume read the serial and
 * PIN from configuration, start SIP registration when a connection exists and none is active, and
 * call getCardStatus. getCardStatus launches a GetCardStatus task, whose display callback runs
 * updateBalance, then displayCardValidState and updateStatus, to set the text and the red or green
 * background. A broadcast receiver, live between onResume and onPause, sends registration events
 * to handleRegistrationEvent, which refreshes the grid and asks for the card status again, and
 * sends connectivity changes to the base screen's handler. The static cardValid flag, set along
 * the card-status path, and the registration state decide how many grid items the adapter reports.
 */
package org.zalvafen.easycall.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.zalvafen.easycall.AppConfig;
import org.zalvafen.easycall.CardStatus;
import org.zalvafen.easycall.CardStatusActiveTypes;
import org.zalvafen.easycall.CustomDialog;
import org.zalvafen.easycall.Main;
import org.zalvafen.easycall.R;
import org.zalvafen.easycall.ReadCardStatusJSONFeedTask;
import org.zalvafen.easycall.WifiDialog;

public class ScreenHome extends BaseScreen {
    private static String TAG = ScreenHome.class.getCanonicalName();
    /**
     * True only between the registerReceiver call in onResume and the matching unregister in
     * onPause. It stops onResume from registering a second receiver and stops onPause from
     * unregistering one that was never registered.
     */
    private boolean isReceiverRegistered;

    /**
     * The constructor fetches these services from the engine, so they are already set before
     * onCreate runs.
     */
    private final INgnConfigurationService mConfigurationService;
    private final INgnNetworkService mNetworkService;
    private final INgnSipService mSipService;

    private GridView mGridView;
    private RelativeLayout statusLayout;
    private BroadcastReceiver mSipBroadCastRecv;
    private TextView mStatus;
    private TextView mBalance;
    /**
     * Copies of the configured password and IMPI. onCreate and onResume refresh them, and
     * getCardStatus validates them and sends them. The GetCardStatus callbacks read configuration
     * again instead of using these fields.
     */
    private String pinNumber;
    private String serialNumber;

    private static final int MENU_EXIT = 0;
    private static final int MENU_SETTINGS = 1;
    /**
     * Static, so every ScreenHome instance shares it and the static adapter can read it in
     * getCount. It becomes true for an active or consignment card, and for an active card only
     * while registered. Every other card result sets it to false.
     */
    private static boolean cardValid = false;

    public ScreenHome() {
        super(SCREEN_TYPE.HOME_T, TAG);

        mConfigurationService = getEngine().getConfigurationService();
        mNetworkService = getEngine().getNetworkService();
        mSipService = getEngine().getSipService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_home);
        Log.d(TAG, "onCreate");

        // Depends only on the connectivity check, so it can show the WiFi dialog before any view
        // is looked up.
        checkAndDisplayWifiConnection();

        mBalance = (TextView) findViewById(R.id.screen_home_balance);

        mStatus = (TextView) findViewById(R.id.screen_home_status);
        statusLayout = (RelativeLayout) findViewById(R.id.screen_home_relativeLayout_status);

        // Sets the initial status, which getCardStatus, GetCardStatus and registration events
        // overwrite later. With 3G enabled in configuration the message reports no network at all;
        // otherwise it names only WiFi.
        if(!checkNetworkConnection(TAG)) {
            if (mConfigurationService.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false)) {
                mStatus.setText("No network available!");
            } else {
                mStatus.setText("No WIFI available!");
            }
            mBalance.setText("");
            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
        }
        else {
            // CONNECTING and TERMINATING are tested before isRegistered. A session in either
            // transitional state therefore shows Not Connected even when isRegistered would return
            // true.
            if (mSipService.getRegistrationState() == NgnSipSession.ConnectionState.CONNECTING ||
                    mSipService.getRegistrationState() == NgnSipSession.ConnectionState.TERMINATING)
            {
                mStatus.setText("Not Connected");
                mBalance.setText("");
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
            }
            else if (mSipService.isRegistered()) {
                mStatus.setText("Connected");
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_GREEN_BACKGROUND));
            }
            else{
                mStatus.setText("Not Connected");
                mBalance.setText("");
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
            }
        }

        mGridView = (GridView) findViewById(R.id.screen_home_gridview);
        // The adapter keeps this screen so that getCount can ask its SIP service about
        // registration.
        mGridView.setAdapter(new ScreenHomeAdapter(this));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScreenHomeItem item = (ScreenHomeItem) parent.getItemAtPosition(position);
                if (item != null) {
                    // Position 0 is the Exit entry, whose class is null, and every other entry
                    // names a screen class. ITEM_EXIT_POS must stay equal to that entry's index,
                    // or the null class would reach mScreenService.show.
                    if (position == ScreenHomeItem.ITEM_EXIT_POS){
                        AlertDialog alertDialog = CustomDialog.create(
                                ScreenHome.this, // Context
                                R.drawable.exit_48, // Icon
                                null, // Title.
                                "Are you sure you want to exit?", // Description
                                "Yes", //Button1
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Main)getEngine().getMainActivity()).exit();
                                        ScreenHome.this.finish();
                                    }
                                }, //Button1 Click Listener
                                "No", // Button2
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }); // Button2 Click Listener
                        alertDialog.show();
                    }
                    else
                    {
                        // Opens the item's screen, passing the class's canonical name as its id.
                        mScreenService.show(item.mClass, item.mClass.getCanonicalName());
                    }

                }
            }
        });

        // retrive account details from settings screen
        serialNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        pinNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnStringUtils.emptyValue());

        // Registration and the card lookup start here only when both credentials reach the
        // configured minimum lengths. onResume, which follows onCreate, calls getCardStatus in
        // every case and shows the invalid-credentials message when a value is too short. With
        // valid credentials on first start, onCreate and onResume each start a card-status
        // request.
        if(serialNumber != null && serialNumber.length() >= AppConfig.SERIAL_LENGTH && pinNumber != null && pinNumber.length() >= AppConfig.PIN_LENGTH)
        {
            if(checkNetworkConnection(TAG) && mSipService.isRegistered() == false)
                mSipService.register(this);
            getCardStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Checks the field as well as the flag, so a pause that follows no successful registration
        // does nothing.
        if (isReceiverRegistered && mSipBroadCastRecv != null) {
            try {
                Log.d(TAG, "onPause: unregisterReceiver.");
                unregisterReceiver(mSipBroadCastRecv);
            } catch (IllegalArgumentException e) {
                // Only the "Receiver not registered" failure is swallowed; any other
                // IllegalArgumentException is printed and rethrown. After a swallowed failure the
                // flag and field are still cleared, so the next onResume registers again.
                if (e.getMessage().contains("Receiver not registered")) {
                    Log.d(TAG, "onDestroy: Receiver not registered");
                } else {
                    e.printStackTrace();
                    throw e;
                }
            }
            isReceiverRegistered = false;
            mSipBroadCastRecv = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // get updated username and password details after settings have been changed
        serialNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        pinNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

        if (!isReceiverRegistered) {
            // Routes by intent action. Registration events update the status text, connectivity
            // changes go to the base screen's handleNetworkEvent, and any other action is only
            // logged.
            mSipBroadCastRecv = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                        handleRegistrationEvent(intent);
                    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        handleNetworkEvent(context, intent, TAG);
                    } else {
                        Log.d(TAG, "action = " + action);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // One filter holds both actions, so a single receiver and a single unregister call in
            // onPause cover both.
            registerReceiver(mSipBroadCastRecv, intentFilter);

            isReceiverRegistered = true;
            Log.d(TAG, "onResume: registered receiver.");
        }

        // Registers only when connected and not yet registered, so repeated resumes don't register
        // again.
        if(checkNetworkConnection(TAG) && mSipService.isRegistered() == false)
            mSipService.register(this);

        // Called on every resume, so coming back from settings shows the status for the new
        // credentials.
        getCardStatus();
    }

    @Override
    public boolean hasMenu() {
        return true;
    }

    @Override
    public boolean createOptionsMenu(Menu menu) {
        // The ids map back to actions in onOptionsItemSelected. Both items use order 0, so they
        // appear in the order added, Settings first.
        menu.add(0, MENU_SETTINGS, 0, "Settings");
        menu.add(0, MENU_EXIT, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_EXIT: {
                ((Main)getEngine().getMainActivity()).exit();
                finish();
                break;
            }

            case MENU_SETTINGS: {
                mScreenService.show(ScreenSettings.class);
                break;
            }
        }
        // Returns true for any id, including ones not handled above.
        return true;
    }

    protected void handleRegistrationEvent(Intent intent) {
        // The event payload is carried under EXTRA_EMBEDDED. Without it the event is logged and
        // ignored, and the UI stays unchanged.
        NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
        if (args == null) {
            Log.e(TAG, "Invalid event args");
            return;
        }

        // Only the status text changes here; the background colour and balance are left to the
        // card-status request below. An event type with no case changes nothing, but the grid
        // refresh and card lookup still run.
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
            default:
                break;
        }

        // update grid display (for options on screen)
        ((ScreenHomeAdapter) mGridView.getAdapter()).refresh();

        // get card status
        getCardStatus();
    }

    protected void checkAndDisplayWifiConnection() {
        if (!checkNetworkConnection(TAG)) {
            DialogFragment wifiDialog = new WifiDialog();
            wifiDialog.show(getSupportFragmentManager(), "wifi");
        }
    }

    /**
     * Uses statusLayout, mStatus and mBalance, so it must not run before onCreate has looked them
     * up. It checks the serialNumber and pinNumber fields as they stand, so callers refresh those
     * fields first.
     */
    protected void getCardStatus() {
        // make sure we have a network connection
        if (checkNetworkConnection(TAG)) {
            if(serialNumber == null || serialNumber.length() < AppConfig.SERIAL_LENGTH || pinNumber == null || pinNumber.length() < AppConfig.PIN_LENGTH) {
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                mStatus.setText("Invalid PIN or Serial Number");
                mBalance.setText("");
            }
            else {
                // Passes the arguments in this order: URL, PIN, serial, product. Each call creates
                // a new task instance.
                new GetCardStatus().execute(AppConfig.CARDSTATUS_URL, pinNumber, serialNumber, AppConfig.APP_PRODUCT);
            }
        }

        // no network- display warning
        else{
            // Shows the same no-network message as onCreate, chosen by the 3G setting.
            if (mConfigurationService.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false)) {
                mStatus.setText("No network available!");
            } else {
                mStatus.setText("No WIFI available!");
            }
            mBalance.setText("");
            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
        }
    }

    // get the card status
    private class GetCardStatus extends ReadCardStatusJSONFeedTask {
        /**
         * The base task hands its CardStatus here. From here the chain is updateBalance, then
         * displayCardValidState on success, then updateStatus.
         */
        @Override
        protected void display(CardStatus result) {
            Log.d("ScreenHome:display", "result " + result.getDescription());
            updateBalance(result);
        }

        /**
         * This runs only from displayCardValidState, so only after a CARD_CODE_SUCCESS reply. It
         * re-reads the credentials from configuration, so a settings change made while the request
         * was in flight is taken into account.
         */
        protected void updateStatus(CardStatus result)
        {
            String serialNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
            String pinNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

            //NETWORK- display warning
            if(!checkNetworkConnection(TAG)) {
                mStatus.setText("No WIFI available!");
                mBalance.setText("");
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
            }
            else {
                // Any card state other than CARD_ACTIVE leaves the text and colour that
                // displayCardValidState set. An expired or invalid card therefore keeps its
                // message here.
                if (pinNumber.length() >= 4 && serialNumber.length() >= 4) {
                    // Only an active card has its registration checked again here. For example, an
                    // active card while unregistered turns the bar red with Not Connected, clears
                    // the balance that displayCardValidState just set, and resets cardValid.
                    if(result.getActive() == CardStatusActiveTypes.CARD_ACTIVE) {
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
                    // Reached when either credential has fewer than four characters. It replaces
                    // whatever message displayCardValidState set.
                    statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                    mStatus.setText("Serial & PIN Required");
                    mBalance.setText("");
                }
                // update grid display (for options on screen)
                ((ScreenHomeAdapter) mGridView.getAdapter()).refresh();
            }
        }

        private void updateBalance(CardStatus result) {

            // Reads the credentials from configuration instead of the outer fields, so a value
            // changed during the request is used.
            String serialNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,  NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
            String pinNumber = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

            // If either value has fewer than four characters, nothing from the reply is shown: the
            // bar turns red and the balance clears.
            if (pinNumber.length() >= 4 && serialNumber.length() >= 4) {
                // If the connection dropped while the request was running, only the balance is
                // cleared; the status text and colour stay as they were.
                if (!checkNetworkConnection(TAG))
                    mBalance.setText("");
                else {
                    switch(result.getCode()) {
                        case CARD_CODE_SUCCESS:
                            displayCardValidState(result);
                            break;

                        case CARD_CODE_AUTH_FAILURE:
                            mStatus.setText("Invalid PIN or Serial Number");
                            mBalance.setText("");
                            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                            cardValid = false;
                            break;

                        // Any other reply code turns the bar red and resets cardValid, but keeps
                        // the current status text and balance.
                        default:
                            statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                            cardValid = false;
                            break;
                    }
                }
            }
            else {
                statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_RED_BACKGROUND));
                mBalance.setText("");
            }
        }

        protected void displayCardValidState(CardStatus result)
        {
            // An active value with no case here changes nothing in this switch, and updateStatus
            // still runs afterwards.
            switch (result.getActive()) {
                case CARD_ACTIVE:
                case CARD_CONSIGNMENT:
                    // Formats to two decimal places: funds of 12.5 show as "Balance $12.50". The
                    // status text isn't set here, so a consignment card keeps whatever text it
                    // had, because updateStatus acts only on CARD_ACTIVE.
                    String balanceString = String.format("Balance $%.2f", result.getFundsLeft());
                    mBalance.setText(balanceString);
                    statusLayout.setBackgroundColor(Color.parseColor(AppConfig.HEX_GREEN_BACKGROUND));
                    cardValid = true;
                    break;

                case CARD_STOCK:
                case CARD_BLOCKED_FRAUD:
                case CARD_BLOCKED_STOLEN:
                case CARD_PENDING:
                case CARD_INACTIVE:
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
            }

            // Runs after every case, so the registration check for an active card and the
            // short-credential override always get the last word.
            updateStatus(result);
        }
    }

    static class ScreenHomeAdapter extends BaseAdapter {
        /**
         * The order fixes grid positions. The exit entry with its null class must stay at
         * ITEM_EXIT_POS.
         */
        static final ScreenHomeItem[] sItems = new ScreenHomeItem[] {
                new ScreenHomeItem(R.drawable.exit_48, "Exit/Quit", null),
                new ScreenHomeItem(R.drawable.network_48, "Network", ScreenAdvancedSettings.class),
                new ScreenHomeItem(R.drawable.about_48, "About", ScreenAbout.class)
        };

        private final ScreenHome mBaseScreen;
        private final LayoutInflater mInflater;

        /**
         * With three entries, getCount returns min(6, 3) = 3 when unregistered or when the card is
         * invalid, the same as sItems.length. All three items therefore show in either state.
         */
        static final int ALWAYS_VISIBLE_ITEMS_COUNT = 6;

        ScreenHomeAdapter(ScreenHome baseScreen) {
            mInflater = LayoutInflater.from(baseScreen);
            mBaseScreen = baseScreen;
        }

        void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // never report more items than sItems holds
            return (mBaseScreen.mSipService.isRegistered() && cardValid) ? sItems.length : Math.min(ALWAYS_VISIBLE_ITEMS_COUNT, sItems.length);
        }

        @Override
        public Object getItem(int position) {
            // The grid asks only for positions below getCount, which never exceeds sItems.length,
            // so the index stays in range.
            return sItems[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, and the click handler also works from the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ScreenHomeItem item = (ScreenHomeItem) getItem(position);
            if (item != null) {
                if (convertView == null) {
                    // Inflates only when no recycled view is offered; a recycled view is bound
                    // again with the new text and icon below.
                    convertView = mInflater.inflate(R.layout.screen_home_item, null);
                }
                ((TextView) convertView.findViewById(R.id.screen_home_item_text)).setText(item.mText);
                ((ImageView) convertView.findViewById(R.id.screen_home_item_icon)).setImageResource(item.mIconResId);
                view = convertView;
            }
            return view;
        }
    }

    /**
     * One grid cell: an icon resource, a label and the activity class to open, or null for the
     * exit entry.
     */
    static class ScreenHomeItem {
        final int mIconResId;
        final String mText;
        final Class<? extends Activity> mClass;

        /**
         * Must equal the index of the exit entry in sItems, since the click handler treats that
         * position as exit.
         */
        static final int ITEM_EXIT_POS = 0;

        private ScreenHomeItem(int iconResId, String text, Class<? extends Activity> activityClass) {
            mIconResId = iconResId;
            mText = text;
            mClass = activityClass;
        }
    }
}
