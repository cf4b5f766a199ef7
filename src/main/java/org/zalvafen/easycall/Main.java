/*
 * Hosts the app's five tabbed screens in a ViewPager and manages the calling engine around them.
 * The static nested adapter owns one instance of each screen and maps tab positions to it. The
 * static viewPager lets the dialogs here, and other classes, jump to a tab. On creation the
 * activity wires the pager to a tab indicator and checks connectivity, showing a full-screen
 * dialog when there is no usable link. It then opens the dialer if a long enough identity and
 * password are stored, or a welcome dialog if not. Each resume rewrites and commits the SIP
 * network settings once the engine is running, and a back press stops the engine and finishes the
 * activity through a posted task.
 */
package org.zalvafen.easycall;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.zalvafen.easycall.Screens.BaseScreen2;
import org.zalvafen.easycall.Screens.IBaseScreen2;
import org.zalvafen.easycall.Screens.ScreenHelp;
import org.zalvafen.easycall.Screens.ScreenRecharge;
import org.zalvafen.easycall.Screens.ScreenSerialPin;
import org.zalvafen.easycall.Screens.ScreenTabContacts;
import org.zalvafen.easycall.Screens.ScreenTabDialer;

public class Main extends AppCompatActivity {
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_CHAT_SCREEN = 5;


    /**
     * Engine singleton fetched in the constructor; onResume and startEngine use this reference,
     * while exit and stopEngine fetch the instance again.
     */
    private final Engine mEngine;
    private static final String TAG = Main.class.getCanonicalName();
    /**
     * Created in onCreate on the UI thread; exit and stopEngine post to it, so shutdown and finish
     * run on that thread after the current event.
     */
    private Handler mHandler;
    private final Context context = this;

    /**
     * Assigned in onCreate, so it is still null when the constructor builds the adapter; the
     * adapter constructor does not keep its Context anyway.
     */
    public static Context applicationContext;


    /**
     * Public and static so code outside the activity can switch tabs with setCurrentItem; it is
     * null until onCreate assigns it.
     */
    public static ViewPager viewPager;
    /**
     * Replaced each time a Main is constructed, so it always refers to the adapter of the most
     * recently built activity.
     */
    private static MyPagerAdapter myPagerAdapter = null;




    /* static to make it available to the others classes */
    public static class MyPagerAdapter extends FragmentPagerAdapter {

        // tab positions, also used by other classes
        public static final int TAB_ID_RECHARGE   = 0;
        public static final int TAB_ID_CONTACTS   = 1;
        public static final int TAB_ID_DIALER     = 2;
        public static final int TAB_ID_SETTINGS   = 3;
        public static final int TAB_ID_HELP       = 4;
        /**
         * Indexed by the TAB_ID constants, so the order of titles must match them; getCount
         * returns its length, 5.
         */
        private final String[] tabtitles = { "Recharge", "Contacts", "Numpad", "Settings", "Help" };


        /* store all screens */
        public final ScreenRecharge                   screenRecharge    =  new ScreenRecharge();
        public final ScreenTabContacts                screenTabContacts = new ScreenTabContacts();
        public final ScreenTabDialer                  screenTabDialer   =  new ScreenTabDialer();
        public final ScreenSerialPin                  screenSerialPin   =  new ScreenSerialPin() ;
        public final ScreenHelp                       screenHelp        =  new ScreenHelp();


        @Override
        public int getCount()
        {
            return tabtitles.length;
        }

        @Override
        public Fragment getItem(int position)  {

            BaseScreen2 screen;

            switch(position) {
                case TAB_ID_RECHARGE:
                    screen = this.screenRecharge;
                    break;
                case TAB_ID_CONTACTS:
                    screen = this.screenTabContacts;
                    break;
                case TAB_ID_DIALER:
                    screen = this.screenTabDialer;
                    break;
                case TAB_ID_SETTINGS:
                    screen = this.screenSerialPin;
                    break;
                case TAB_ID_HELP:
                    screen = this.screenHelp;
                    break;
                default:
                    screen = null;
                    break;
            }

            return screen;
        }

        /**
         * The modulo keeps any non-negative position inside the array: position 7 gives 7 % 5 = 2,
         * so the title is "NUMPAD".
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return tabtitles[position % tabtitles.length].toUpperCase();
        }

        /**
         * Only the FragmentManager reaches the superclass; the Context parameter is not stored or
         * used.
         */
        public MyPagerAdapter(FragmentManager fm, Context c) {
            super(fm);
        }
     }


    // constructor
    public Main() {
        // Runs before onCreate, so the engine is told about this activity and the adapter exists
        // before any view is built.
        this.mEngine = Engine.getInstance();
        this.mEngine.setMainActivity(this);

        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), applicationContext);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // call parent - mandatory
        super.onCreate(savedInstanceState);

        // Published statically here, before the layout is set, so later code can read it without
        // holding this activity.
        applicationContext = getApplicationContext();

        setContentView(R.layout.activity_main);


        Main.viewPager = (ViewPager) findViewById(R.id.pager);
        // The static adapter was built in the constructor, so the pager shows the screens that
        // adapter holds.
        Main.viewPager.setAdapter(this.myPagerAdapter);


        // The indicator draws the tab titles from getPageTitle and follows the pager's current
        // page.
        TabPageIndicator tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        tabIndicator.setViewPager(viewPager);

        // this is a sorry hack - let the viewpager handlee the screen
        Main.viewPager.setOffscreenPageLimit(myPagerAdapter.getCount());


        // register for notifications that the page has changed (so we can call fragmentBecameVisible
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // empty
            }

            @Override
            public void onPageSelected(int position) {

                // check that the fragment does indeed implement this interface. A recreated
                // activity shows the screens the fragment manager restored, not the adapter's.
                Fragment shown = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
                // "android:switcher:" plus the pager id plus the position is the tag
                // FragmentPagerAdapter gives its fragments; for position 2 it finds the fragment
                // the manager added for the dialer tab, and only if none exists does it fall back
                // to the adapter's own screen.
                IBaseScreen2 fragment =  (IBaseScreen2) (shown != null ? shown : myPagerAdapter.getItem(position));
                // Null only when no fragment is tagged for the position and getItem returns null
                // for an unknown position.
                if(fragment!=null)
                    fragment.fragmentBecameVisible();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // empty
            }
        });



        this.mHandler = new Handler();
        // While this activity is in front, the hardware volume keys adjust call volume rather than
        // media volume.
        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Runs before the configuration check, so with no usable link and no stored credentials
        // both dialogs open, and the welcome dialog is shown second.
        checkAndDisplayWifiConnection();


        // check that serial and PIN are in, if so start from call screen. If not start from welcome
        if(this.isConfigured()){
            // in the call tab
            Main.viewPager.setCurrentItem(MyPagerAdapter.TAB_ID_DIALER);
        }
        else {
            /* Welcome box informing the user shes not configured */
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // Full-screen welcome dialog shown only when isConfigured finds the identity or
            // password missing or too short.
            dialog.setContentView(R.layout.screen_welcome);
            // Sets the window's full-screen flag on top of the full-screen theme passed to the
            // constructor.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Both buttons dismiss the dialog before switching: Go opens the Settings tab served
            // by ScreenSerialPin, Cancel opens Help.
            final Button goDialogButton = (Button) dialog.findViewById(R.id.screen_welcome_button_go);
            final Button cancelDialogButton = (Button) dialog.findViewById(R.id.screen_welcome_button_cancel);

            goDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // send user to settings Tab
                    Main.viewPager.setCurrentItem(MyPagerAdapter.TAB_ID_SETTINGS);
                }
            });

            cancelDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Main.viewPager.setCurrentItem(MyPagerAdapter.TAB_ID_HELP);
                }
            });
            dialog.show();
        }
    }




    public void exit(){
        // Stopping is posted to the main-thread handler, so it runs after the current key event
        // finishes. mHandler is created in onCreate, so exit and stopEngine need onCreate to have
        // run first.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                Log.d(TAG, "exit");
                // A failed stop is only logged; the activity still finishes on the next line.
                if(!Engine.getInstance().stop()){
                    Log.e(TAG, "Failed to stop engine");
                }
                Main.this.finish();
            }
        });
    }

    /**
     * Does the same as exit without its log line: posts an engine stop followed by finish.
     */
    public void stopEngine(){
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                if(!Engine.getInstance().stop()){
                    Log.e(TAG, "Failed to stop engine");
                }
                Main.this.finish();
            }
        });
    }

    /**
     * Starting happens on a new thread so the UI thread is not held up; isStarted is checked
     * inside that thread, so a call while the engine is running only starts and ends the thread.
     */
    public void startEngine(){
        Thread engineStartThread = new Thread(new Runnable(){
            @Override
            public void run() {
                // start the engine
                if(!Main.this.mEngine.isStarted()){
                    Log.d(TAG, "Starts the engine");
                    Main.this.mEngine.start();
                }


            }
        });
        // Maximum priority asks the scheduler to favour the start thread over other work in the
        // process.
        engineStartThread.setPriority(Thread.MAX_PRIORITY);
        engineStartThread.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean b;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Only the first key-down of a back press starts the exit and is consumed.
            // Auto-repeated back events and the key-up get the default handling.
            if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                Log.d(TAG, "Got back");
                this.exit();
                // Returning true consumes the key, so the activity's default back handling does
                // not run; finishing comes from the task exit posts.
                b = true;
            } else {
                b = super.dispatchKeyEvent(event);
            }
        }
        else
        {
            b = super.dispatchKeyEvent(event);
        }

        return b;
    }



    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Settings are written only once the engine reports itself started; until then a resume
        // changes nothing.
        if(this.mEngine.isStarted()){
            this.configure();
        }

    }

    @Override
    public void onDestroy(){

        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        
        Log.d(TAG, "onPause()");
    }

    /* is the phone configured (serial number and pin)
    */
    private boolean isConfigured() {

        // The identity key holds the serial and the password key holds the PIN; each read falls
        // back to the configuration default when nothing is stored.
        String serial = this.mEngine.getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        String pin = this.mEngine.getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

        // True only when both values are non-null and at least their configured lengths; a serial
        // one character shorter than AppConfig.SERIAL_LENGTH gives false whatever the PIN is.
        return !(serial==null || serial.length()<AppConfig.SERIAL_LENGTH || pin==null || pin.length()<AppConfig.PIN_LENGTH);
    }


    private void configure(){
        // Realm and P-CSCF host are both set to the same proxy address, with early IMS and Wi-Fi
        // use turned on.
        this.mEngine.getConfigurationService().putString(NgnConfigurationEntry.NETWORK_REALM, AppConfig.SIP_PROXY_ADDRESS);
        this.mEngine.getConfigurationService().putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, AppConfig.SIP_PROXY_ADDRESS);
        this.mEngine.getConfigurationService().putBoolean(NgnConfigurationEntry.NETWORK_USE_EARLY_IMS, true);

        //wifi
        this.mEngine.getConfigurationService().putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, true);


        // A failed commit is only logged; the method goes on to read the values back regardless.
        if(!this.mEngine.getConfigurationService().commit()){
            Log.e(TAG, "Failed to Commit() configuration");
        }

        // Reads the realm and early-IMS flag back after the commit, only to log them; the
        // fallbacks are an empty string and true.
        String realm = this.mEngine.getConfigurationService().getString(NgnConfigurationEntry.NETWORK_REALM, "");
        boolean ims = this.mEngine.getConfigurationService().getBoolean(NgnConfigurationEntry.NETWORK_USE_EARLY_IMS, true);

        Log.d(TAG, "CFG: realm = " + realm + " early IMS " + ims );

    }




    /**
     * Connectivity classes that checkAndDisplayWifiConnection uses to decide which dialog, if any,
     * to show.
     */
    private static enum APP_NETWORK_STATE {
        NETWORK_STATE_WIFI,
        NETWORK_STATE_MOBILE_DATA_APP_WITH_DATA,
        NETWORK_STATE_MOBILE_DATA_APP_WITHOUT_DATA,
        NETWORK_STATE_NO_CONNECTION
    }

    /* Return network connection type */
    private APP_NETWORK_STATE checkNetworkConnection() {

        APP_NETWORK_STATE state = APP_NETWORK_STATE.NETWORK_STATE_NO_CONNECTION;
        // Reads the active network from the connectivity manager NgnApplication exposes; null
        // means no active network at all.
        final NetworkInfo network = NgnApplication.getConnectivityManager().getActiveNetworkInfo();

        // no network connection
        if (network == null || network.getState() == NetworkInfo.State.DISCONNECTED) {
            Log.d(TAG, "checkNetworkConnection: No connectivity.");
            return state;
        }

        if (network.isConnectedOrConnecting()) {
            final int networkType = network.getType();
            // WiMAX is counted as mobile data along with the cellular type.
            final boolean isCurrentConnectionMobile =
                            ((networkType == ConnectivityManager.TYPE_MOBILE) || (networkType == ConnectivityManager.TYPE_WIMAX));
            // Read from the NgnEngine singleton's configuration, defaulting to false, so a mobile
            // link counts as unusable until the 3G setting is stored as true.
            final boolean app3G = NgnEngine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false);

            if (isCurrentConnectionMobile && !app3G) {
                Log.d(TAG, "checkNetworkConnection: No connectivity. on3G but !use3G");
                state = APP_NETWORK_STATE.NETWORK_STATE_MOBILE_DATA_APP_WITHOUT_DATA;
            } else if (isCurrentConnectionMobile && app3G) {
                Log.d(TAG, "checkNetworkConnection: connectivity. on3G and use3G");
                state = APP_NETWORK_STATE.NETWORK_STATE_MOBILE_DATA_APP_WITH_DATA;
            } else {
                // Any other connected or connecting type, not only Wi-Fi, lands here and is
                // reported as Wi-Fi.
                Log.d(TAG, "checkNetworkConnection: connectivity. wifi");
                state = APP_NETWORK_STATE.NETWORK_STATE_WIFI;
            }
        } else {
            // Reached when a network exists and is not DISCONNECTED but is neither connected nor
            // connecting, for example while suspended.
            state = APP_NETWORK_STATE.NETWORK_STATE_NO_CONNECTION;
        }

        return state;
    }

/* Shows a connectivity dialog when there is no usable connection; returns true if connected */
    protected boolean checkAndDisplayWifiConnection() {

        final APP_NETWORK_STATE network = checkNetworkConnection();
        // True for NO_CONNECTION and MOBILE_DATA_APP_WITHOUT_DATA, the two states that get a
        // dialog.
        boolean doshow =
                        (network != APP_NETWORK_STATE.NETWORK_STATE_MOBILE_DATA_APP_WITH_DATA) && (network != APP_NETWORK_STATE.NETWORK_STATE_WIFI);

        if(!doshow){
            return true;
        }


        // No link at all: Go opens the device settings screen, Cancel switches to the Help tab;
        // both dismiss the dialog first.
        if(network==APP_NETWORK_STATE.NETWORK_STATE_NO_CONNECTION) {

            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.connectivity_dialog);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            final TextView simpleTextView = (TextView) dialog.findViewById(R.id.connectivity_dialog_textView);
            simpleTextView.setText(R.string.string_no_internet);

            final Button goDialogButton = (Button) dialog.findViewById(R.id.connectivity_dialog_button_go);
            goDialogButton.setText(R.string.string_phone_settings);
            final Button cancelDialogButton = (Button) dialog.findViewById(R.id.connectivity_dialog_button_cancel);
            goDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // ACTION_SETTINGS opens the system Settings app, not a tab inside this
                    // activity.
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                }
            });

            cancelDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Main.viewPager.setCurrentItem(MyPagerAdapter.TAB_ID_HELP);
                }
            });

            dialog.show();
        }

        else if(network==APP_NETWORK_STATE.NETWORK_STATE_MOBILE_DATA_APP_WITHOUT_DATA) {

            // Mobile link with the 3G setting off: same layout, but Go opens this app's Settings
            // tab instead of the device settings.
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.connectivity_dialog);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            final TextView simpleTextView = (TextView) dialog.findViewById(R.id.connectivity_dialog_textView);
            simpleTextView.setText(R.string.string_connect_wifi_or_enable_data);

            final Button goDialogButton = (Button) dialog.findViewById(R.id.connectivity_dialog_button_go);
            goDialogButton.setText(R.string.string_app_settings);
            final Button cancelDialogButton = (Button) dialog.findViewById(R.id.connectivity_dialog_button_cancel);
            goDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Main.viewPager.setCurrentItem(MyPagerAdapter.TAB_ID_SETTINGS);
                }
            });

            cancelDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Main.viewPager.setCurrentItem(MyPagerAdapter.TAB_ID_HELP);
                }
            });

            dialog.show();
        }
        // Returns false as soon as a dialog is shown, without waiting for the user to press either
        // button.
        return false;
    }




}
