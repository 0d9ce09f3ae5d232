/*
 * Hosts two fragments, an outbound transfer list and a per-receiver detail view, and switches
 * between them by showing one and hiding the other, with mCurrentFragment recording which is
 * visible. On creation it starts and then binds ClientService. When the binder connects, the
 * service reference goes to the outbound fragment, and it reaches the receiver fragment only when
 * a receiver is opened through startReceiverFragment. Options menu items are created once and
 * later shown or hidden through notifyOutboundMenuChanged and notifyReceiverMenuChanged, which act
 * only while their own fragment is current. In single mode, where the outbound's adapter has
 * exactly one entry, back finishes the activity instead of returning to the list.
 */
package com.samsung.android.app.FileShareClient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

public class OutboundActivity extends Activity implements
        OutboundFragment.OutboundFagmentListener,
        ReceiverFragment.ReceiverFragmentListener {
    private static final String TAGClass = "OutboudActivity";

    private Intent mIntent;

    /**
     * Values for mCurrentFragment; setFragment treats any value other than OUTBOUND_FRAGMENT as
     * the receiver fragment.
     */
    private static final int OUTBOUND_FRAGMENT = 501;
    private static final int RECEIVER_FRAGMENT = 502;

    private int mCurrentFragment = OUTBOUND_FRAGMENT;
    private OutboundFragment mOutboundFragment;
    private ReceiverFragment mReceiverFragment;

    /**
     * Replaced by a fresh transaction on every setFragment call and committed there, so it is
     * never reused across switches.
     */
    private FragmentTransaction mFragmentTransaction;

    private static final float SIDE_PADDING_PERCENT = 1.0f;

    private boolean mIsLandscape = false;

    /**
     * Set once in onCreate from a system property; when true, setGrandeDisplayView rebuilds the
     * side layout on every orientation change.
     */
    private boolean mIsGrandeDisplay = false;

    /**
     * Read once when the activity object is constructed; a "tablet" substring enables fullscreen
     * in onCreate and icon removal in onConfigurationChanged.
     */
    private String mCharacteristics = SystemProperties
            .get("ro.build.characteristics");

    /**
     * These stay null until onCreateOptionsMenu runs, which is why the notify methods null-check
     * them and onConfigurationChanged catches NullPointerException.
     */
    private MenuItem mMenuCancelAllItem;
    private MenuItem mMenuClearHistoryItem;
    private MenuItem mMenuResendAllItem;
    private MenuItem mMenuCancelConnectionItem;
    private MenuItem mMenuCancelTransfer;

    /**
     * Filled by setGrandeDisplayView; the two stroke layouts are new views created on each call.
     */
    LinearLayout blankLayout;
    RelativeLayout left;
    RelativeLayout right;
    RelativeLayout center;
    RelativeLayout leftstroke;
    RelativeLayout rightstroke;

    /**
     * Null until onServiceConnected and again after a disconnect or unbind; mbBound holds only
     * whether bindService accepted the request.
     */
    private ClientService mClientService = null;
    private boolean mbBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntent = getIntent();
        String strAction = mIntent.getAction();
        DLog.v(TAGClass, "onCreate", strAction);

        // Fullscreen flags are set before setContentView so they apply to the first layout pass.
        if (mCharacteristics.contains("tablet")) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.outbound_layout);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        setTitle(R.string.outbound_transfer);
        // Here only an explicit landscape value counts as landscape, while onConfigurationChanged
        // treats any non-portrait value as landscape.
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        String mModel = SystemProperties.get("ro.build.scafe.size");

        mIsGrandeDisplay = "grande".equals(mModel);

        if (mIsGrandeDisplay) {
            setGrandeDisplayView(mIsLandscape);
        }

        // Starting before binding means the service is not tied to this binding alone, since under
        // Android rules a started service keeps running after unbind until it is stopped.
        startService();
        bindClientService();

        // Both fragments come from the layout by id; only the outbound fragment gets its listener
        // and intent here, while the receiver fragment is wired in startReceiverFragment.
        mOutboundFragment = (OutboundFragment) getFragmentManager()
                .findFragmentById(R.id.outbound_fragment);
        mOutboundFragment.setListener(this);
        mOutboundFragment.setIntent(mIntent);
        mReceiverFragment = (ReceiverFragment) getFragmentManager()
                .findFragmentById(R.id.receiver_fragment);
        // Shows the outbound list and hides the receiver view at startup, whatever the layout's
        // default visibility.
        setFragment(OUTBOUND_FRAGMENT);
    }

    @Override
    protected void onPause() {
        DLog.v(TAGClass, "onPause", "");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here pairs with bindClientService in onCreate.
        unbindClientService();
        DLog.v(TAGClass, "onDestroy", "");
    }

    @Override
    public void onBackPressed() {
        // On the outbound list, super finishes the activity first and the fragment is told
        // afterwards.
        if (mOutboundFragment != null && mCurrentFragment == OUTBOUND_FRAGMENT) {
            super.onBackPressed();
            mOutboundFragment.onBackPressed();
        } else if (mReceiverFragment != null
                && mCurrentFragment == RECEIVER_FRAGMENT) {
            // The receiver fragment is always notified first; then single mode finishes the
            // activity, otherwise the list, its title and its menu state are restored.
            mReceiverFragment.onBackPressed();
            if (isSingleMode(mIntent)) {
                super.onBackPressed();
            } else {
                setTitle(R.string.outbound_transfer);
                setFragment(OUTBOUND_FRAGMENT);
                setOptionMenuVisiblity();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DLog.d(TAGClass, "onConfigurationChanged",
                "" + newConfig.orientation);
        mIsLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT;
        if (mIsGrandeDisplay) {
            setGrandeDisplayView(mIsLandscape);
        }
        // Icons are cleared in portrait or on tablets; if the menu has not been created yet, the
        // null items throw, and the catch only logs.
        try {
            if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                    || (mCharacteristics.contains("tablet"))) {
                mMenuCancelAllItem.setIcon(null);
                mMenuClearHistoryItem.setIcon(null);
                mMenuResendAllItem.setIcon(null);
                mMenuCancelConnectionItem.setIcon(null);
                mMenuCancelTransfer.setIcon(null);
            }
        } catch (NullPointerException e) {
            DLog.e(TAGClass, "onConfigurationChanged",
                    "NullPointerException");
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Items are added without ids, so onOptionsItemSelected has to match them by object identity;
     * setOptionMenuVisiblity then applies the current fragment's state to the new items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        mMenuCancelAllItem = menu.add(R.string.cancel_all);
        mMenuClearHistoryItem = menu.add(R.string.clear_history);
        mMenuResendAllItem = menu
                .add(getString(R.string.resend_files));
        mMenuCancelConnectionItem = menu
                .add(R.string.cancel_connection);
        mMenuCancelTransfer = menu
                .add(R.string.cancel);

        mMenuCancelAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mMenuClearHistoryItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mMenuResendAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mMenuCancelConnectionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mMenuCancelTransfer.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        setOptionMenuVisiblity();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == mMenuCancelAllItem) {
            mOutboundFragment.onCancelAllMenuClicked();
        } else if (item == mMenuClearHistoryItem) {
            mOutboundFragment.onClearHistoryMenuClicked();
        } else if (item == mMenuResendAllItem) {
            mReceiverFragment.onResendAllMenuClicked();
        } else if (item == mMenuCancelConnectionItem) {
            mReceiverFragment.onCancelConnectMenuClicked();
        } else if (item == mMenuCancelTransfer) {
            mReceiverFragment.onCancelTransferMenuClicked();
        } else if (item.getItemId() == android.R.id.home) {
            if (mCurrentFragment == RECEIVER_FRAGMENT) {
                onBackPressed();
            }
        }
        // super is called for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old action must be read before setIntent below replaces what getIntent returns.
        String oldAct = getIntent().getAction();
        String newAct = intent.getAction();
        mIntent = intent;
        DLog.v(TAGClass, "onNewIntent", "new : " + newAct + "old : " + oldAct);
        // These extras travel with the intent to the outbound fragment through setNewIntent.
        intent.putExtra("onNewIntent", true);

        if (oldAct.contains(Outbound.SEND_RESULT)) {
            intent.putExtra("bOutboundClear", true);
        }
        if (newAct.contains(Outbound.SEND_RESULT)) {
            DLog.d(TAGClass, "onNewIntent", " mNotiCnt ["
                    + ClientService.mNotiCnt+"]");
            // When the service reports no notifications left, the outbound fragment is asked to
            // stop the foreground service.
            if (ClientService.mNotiCnt == 0 && (mOutboundFragment != null)) {
                mOutboundFragment.setStopForegroundService(true);
            }
        }

        // Makes later getIntent calls return this intent, matching mIntent set above.
        setIntent(intent);

        // Outside single mode, the activity returns to the outbound list, resetting the receiver
        // view first if both fragments exist.
        if (!isSingleMode(intent)) {
            if (mOutboundFragment != null && mReceiverFragment != null) {
                mOutboundFragment.setNewIntent(intent);
                mReceiverFragment.onBackPressed();
                setTitle(R.string.outbound_transfer);
            }
            setFragment(OUTBOUND_FRAGMENT);
            setOptionMenuVisiblity();
        } else {
            mOutboundFragment.setNewIntent(intent);
        }
    }

    /**
     * Returns true only when the service is bound, the intent's outboundId is positive, the
     * service knows that outbound, and an OutboundListAdapter built over it has exactly one entry.
     * For example, a missing outboundId defaults to 0 and yields false before the service is
     * consulted.
     */
    private boolean isSingleMode(Intent intent) {
        DLog.e(TAGClass, "isSingleMode", "");
        int outboundId = intent.getIntExtra("outboundId", 0);
        if (mClientService != null && outboundId > 0) {

            Outbound outbound = mClientService.getOutbound(outboundId);
            if (outbound != null) {
                OutboundListAdapter customAdapter = new OutboundListAdapter(
                        OutboundActivity.this, outbound);
                if (customAdapter != null) {
                    if (customAdapter.getCount() == 1) {
                        DLog.e(TAGClass, "isSingleMode", "true");
                        return true;
                    }
                }
            }
        }
        DLog.e(TAGClass, "isSingleMode", "false");
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (mOutboundFragment != null) {
            mOutboundFragment.requestFinish();
        }
    }

    /**
     * Routes to the notify method of whichever fragment is current, using that fragment's own
     * state.
     */
    private void setOptionMenuVisiblity() {
        if (mCurrentFragment == OUTBOUND_FRAGMENT && mOutboundFragment != null) {
            notifyOutboundMenuChanged(mOutboundFragment.getCompleted());
        } else if (mCurrentFragment == RECEIVER_FRAGMENT
                && mReceiverFragment != null) {
            notifyReceiverMenuChanged(mReceiverFragment.getEnableResend());
        }
    }

    /**
     * The receiver branch leaves the action bar alone, because startReceiverFragment has already
     * set the Up arrow and title before calling this.
     */
    private void setFragment(int fragment) {
        mCurrentFragment = fragment;
        mFragmentTransaction = getFragmentManager().beginTransaction();
        ActionBar actionBar = getActionBar();
        if (mCurrentFragment == OUTBOUND_FRAGMENT) {
            DLog.d(TAGClass, "setFragment", "OUTBOUND_FRAGMENT");
            mFragmentTransaction.show(mOutboundFragment);
            mFragmentTransaction.hide(mReceiverFragment);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        } else {
            DLog.d(TAGClass, "setFragment", "RECEIVER_FRAGMENT");
            mFragmentTransaction.show(mReceiverFragment);
            mFragmentTransaction.hide(mOutboundFragment);
        }
        mFragmentTransaction.commit();
    }

    /**
     * Binding is skipped once a service reference exists; BIND_AUTO_CREATE creates the service if
     * it is not running.
     */
    public void bindClientService() {
        DLog.i(TAGClass, "bindClientService", "");

        if (mClientService == null) {
            Intent in = new Intent();
            in.setClass(getApplicationContext(), ClientService.class);
            in.setAction("com.samsung.android.app.FileShareClient.SERVICE_BIND");
            mbBound = bindService(in, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindClientService() {
        DLog.i(TAGClass, "unbindClientService", "");

        // Unbinds whenever bound, also before the connection arrives or after it was lost.
        if (mbBound) {
            unbindService(mConnection);
        }
        // Cleared even when no bind took place, so isSingleMode and bindClientService see the
        // activity as unbound.
        mClientService = null;
    }

    /**
     * Uses an explicit class with the SERVICE_START action, separate from the SERVICE_BIND action
     * used for binding.
     */
    private void startService() {
        DLog.i(TAGClass, "startService", "");

        Intent in = new Intent();
        in.setClass(getApplicationContext(), ClientService.class);
        in.setAction("com.samsung.android.app.FileShareClient.SERVICE_START");
        startService(in);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            DLog.d(TAGClass, "onServiceConnected", "");

            // The cast relies on the binder coming from ClientService in this process.
            ClientService.ClinetServiceBinder binder = (ClientService.ClinetServiceBinder)service;

            mClientService = binder.getService();
            // Only the outbound fragment gets the service at connect time; a fragment created
            // before the connection learns of it here.
            if (mOutboundFragment != null) {
                mOutboundFragment.setClientService(mClientService);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            DLog.i(TAGClass, "onServiceDisconnected", "");
            // mbBound is left as it is, so unbindClientService still releases the binding after a
            // disconnect.
            mClientService = null;
        }
    };

    /**
     * With several receivers the title becomes the device name at index receiverId and the Up
     * arrow appears; with exactly one, the generic transfer title is used.
     */
    public void startReceiverFragment(int outboundId, int receiverId) {
        DLog.i(TAGClass, "startReceiverFragment", "");

        if (mReceiverFragment != null
                && mClientService.getOutbound(outboundId) != null) {

            if (mClientService.getOutbound(outboundId).getReceiverList()
                    .size() > 1) {
                ActionBar actionBar = getActionBar();
                actionBar.setDisplayHomeAsUpEnabled(true);
                setTitle(mClientService.getOutbound(outboundId)
                        .getReceiverList().get(receiverId).getDeviceName());
            } else if (mClientService.getOutbound(outboundId)
                    .getReceiverList().size() == 1) {
                setTitle(R.string.outbound_transfer);
            }
            // The ids, listener and service are set before the fragment is shown, so it has what
            // it needs when it becomes visible; menu visibility is then taken from its resend
            // state.
            mReceiverFragment.setIdInformation(outboundId, receiverId);
            mReceiverFragment.setListener(this);
            mReceiverFragment.setClientService(mClientService);
            setFragment(RECEIVER_FRAGMENT);
            setOptionMenuVisiblity();
        }
    }

    /**
     * Example: with completed true, "cancel all" is hidden and "clear history" is shown; the
     * receiver-only items are always hidden here.
     */
    public void notifyOutboundMenuChanged(boolean completed) {
        if (mMenuCancelAllItem != null && mMenuClearHistoryItem != null && mMenuResendAllItem != null
                && mMenuCancelConnectionItem != null && mCurrentFragment == OUTBOUND_FRAGMENT) {
            mMenuCancelAllItem.setVisible(!completed);
            mMenuClearHistoryItem.setVisible(completed);
            mMenuResendAllItem.setVisible(false);
            mMenuCancelConnectionItem.setVisible(false);
            mMenuCancelTransfer.setVisible(false);
        }
    }

    public void notifyReceiverMenuChanged(int enable) {
        if (mMenuCancelAllItem != null && mMenuClearHistoryItem != null && mMenuResendAllItem != null
                && mMenuCancelConnectionItem != null && mMenuCancelTransfer != null
                && mCurrentFragment == RECEIVER_FRAGMENT) {
            mMenuCancelAllItem.setVisible(false);
            mMenuClearHistoryItem.setVisible(false);
            // The states come from ReceiverFragment.getEnableResend(). Any other value leaves the
            // current visibility unchanged.
            if (enable == ReceiverFragment.ENABLE_CANCEL_CONNECTION) {
                mMenuResendAllItem.setVisible(false);
                mMenuCancelConnectionItem.setVisible(true);
                mMenuCancelConnectionItem.setEnabled(true);
                mMenuCancelTransfer.setVisible(false);
            } else if (enable == ReceiverFragment.DISABLE_RESEND_FAILED_FILES) {
                mMenuResendAllItem.setVisible(false);
                mMenuResendAllItem.setEnabled(false);
                mMenuCancelConnectionItem.setVisible(false);
                mMenuCancelTransfer.setVisible(true);
            } else if (enable == ReceiverFragment.ENABLE_RESEND_FAILED_FILES) {
                mMenuResendAllItem.setVisible(true);
                mMenuResendAllItem.setEnabled(true);
                mMenuCancelConnectionItem.setVisible(false);
                mMenuCancelTransfer.setVisible(false);
            } else if (enable == ReceiverFragment.DISABLE_ALL_MENUITEMS) {
                mMenuResendAllItem.setVisible(false);
                mMenuCancelConnectionItem.setVisible(false);
                mMenuCancelTransfer.setVisible(false);
            }
        }
    }

    /**
     * Portrait does nothing. Landscape rebuilds blank_layout as left, stroke, center, stroke,
     * right: the centre is fixed at activity_width_land, each stroke is 2 px, and left and right
     * share the rest equally by weight 1. Example: 1920 px wide with a 1000 px centre gives (1920
     * - 1000 - 4) / 2 = 458 px per side.
     */
    private void setGrandeDisplayView(boolean isLandscapeMode) {
        blankLayout = (LinearLayout) findViewById(R.id.blank_layout);
        left = (RelativeLayout) findViewById(R.id.left_container);
        right = (RelativeLayout) findViewById(R.id.right_container);
        center = (RelativeLayout) findViewById(R.id.center_container);
        leftstroke = new RelativeLayout(this);
        rightstroke = new RelativeLayout(this);
        Resources res = getResources();

        if (isLandscapeMode == true) {
            // Removing all children first keeps strokes from earlier calls from piling up, since
            // new stroke views are created on every call.
            blankLayout.removeAllViews();
            LinearLayout.LayoutParams leftparams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            LinearLayout.LayoutParams rightparams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            LinearLayout.LayoutParams centerparams = new LinearLayout.LayoutParams(
                    (int) res.getDimension(R.dimen.activity_width_land),
                    LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams leftparams2 = new LinearLayout.LayoutParams(
                    2, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
            LinearLayout.LayoutParams rightparams2 = new LinearLayout.LayoutParams(
                    2, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
            left.setLayoutParams(leftparams);
            right.setLayoutParams(rightparams);
            center.setLayoutParams(centerparams);
            leftstroke.setLayoutParams(leftparams2);
            leftstroke.setBackgroundColor(Color.parseColor("#dedede"));
            rightstroke.setLayoutParams(rightparams2);
            rightstroke.setBackgroundColor(Color.parseColor("#dedede"));

            blankLayout.addView(left);
            blankLayout.addView(leftstroke);
            blankLayout.addView(center);
            blankLayout.addView(rightstroke);
            blankLayout.addView(right);
        }
    }

    /**
     * Returns the raw display width in pixels when the reflective call works; on any exception it
     * logs and falls back to DisplayMetrics.widthPixels from the same default display.
     */
    public static int getDisplayWidth(Context ctx) {
        int ret = 0;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        try{
            Display display = wm.getDefaultDisplay();
            // getRawWidth is hidden, so it is looked up by reflection
            Method getRawW = Display.class.getMethod("getRawWidth");
            ret = (Integer) getRawW.invoke(display);
        }catch (Exception e){
            e.printStackTrace();
            DisplayMetrics matrix = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(matrix);
            ret = matrix.widthPixels;
        }
        return ret;
    }
}
