/*
 * Handles share intents: checks device-policy restrictions, opens a Wi-Fi Direct device picker,
 * and starts and binds ClientService so it can create an outbound transfer. Sending needs two
 * inputs that arrive in either order: the picker result, which fills mP2pDeviceInfoList, and the
 * service connection, which sets mClientService. startSending() is called from both sides and acts
 * only once both are set, then finishes the activity. A "CHECKER" extra of 0 marks a first launch.
 * Any other value only rebinds, restores the saved Wi-Fi state and finishes after two seconds. If
 * the picker is cancelled, Wi-Fi is turned off again when it was off at launch and no link is up.
 */
package com.samsung.android.app.FileShareClient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;

public class DeviceSelectActivity extends Activity {

    private static final String TAGClass = "DeviceSelectActivity";

    /**
     * Request code for the picker; onActivityResult does not check it.
     */
    public static final int DEVICE_PICKER_REQUEST = 0;
    private static final String EXTRA_INFO_TYPE = "info_type";

    /**
     * The message code that the delayed finish posts; it is the only code mHandler acts on.
     */
    private static final int HANDLE_DELAYED_FINISH = 1000;

    /**
     * Whether Wi-Fi was on at first launch. It is copied into the intent as "mWifiStatus" so a
     * relaunch can restore it, and it decides whether a cancel turns Wi-Fi off.
     */
    private boolean mWifiStatus = false;
    private boolean isP2pPickerFailed = false;
    /**
     * Null until the picker returns devices; onServiceConnected treats a non-null value as proof
     * that the result already came.
     */
    private ArrayList<P2pDeviceInfo> mP2pDeviceInfoList = null;
    private Context mThemeContext = null;

    /**
     * Value sent under EXTRA_INFO_TYPE in the broadcast when Wi-Fi is blocked by policy.
     */
    private int INFO_TYPE_DPM_WIFI = 2;

    private void setThemeContext() {
        mThemeContext = new ContextThemeWrapper(this, R.style.Theme_App);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setThemeContext();
        String action = getIntent().getAction();

        // 0 when the extra is absent; any other value takes the relaunch branch below.
        int Checker = getIntent().getIntExtra("CHECKER", 0);
        DLog.v(TAGClass, "OnCreate", " Checker = " + Checker);
        final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // MDM restriction checks through the Knox restriction policy provider
        Cursor cur;
        String where = null;
        // Each policy query passes the column name as the selection and "true" as its argument. A
        // null cursor skips the check and the flow goes on.
        String params[] = {
            "true"
        };
        Uri uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy4");
        where = "isWifiEnabled";
        cur = getApplicationContext().getContentResolver().query(uri, null, where, params, null);

        if (cur != null) {
            try {
                cur.moveToFirst();
                if (cur.getString(cur.getColumnIndex(where)).equals("false")) {
                    DLog.v(TAGClass, "onCreate : MDM -> WiFi Not allowed", "");
                    mHandler.removeCallbacksAndMessages(null);
                    // Only this check broadcasts an info message; the other two finish without
                    // one. The finally block still closes the cursor after the return.
                    Intent mIntent = new Intent("com.samsung.android.net.wifi.SHOW_INFO_MESSAGE");
                    mIntent.putExtra(EXTRA_INFO_TYPE, INFO_TYPE_DPM_WIFI);
                    getApplicationContext().sendBroadcast(mIntent);
                    finish();
                    return;
                }
            } finally {
                cur.close();
            }
        }
        uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy4");
        where = "isWifiDirectAllowed";
        cur = getApplicationContext().getContentResolver().query(uri, null, where, params, null);
        if (cur != null) {
            try {
                cur.moveToFirst();
                if (cur.getString(cur.getColumnIndex(where)).equals("false")) {
                    DLog.v(TAGClass, "onCreate : MDM -> WiFi Direct not allowed ", "");
                    mHandler.removeCallbacksAndMessages(null);
                    finish();
                    return;
                }
            } finally {
                cur.close();
            }
        }
        uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy3");
        where = "isSettingsChangesAllowed";
        cur = getApplicationContext().getContentResolver().query(uri, null, where, params, null);
        if (cur != null) {
            try {
                cur.moveToFirst();
                if (cur.getString(cur.getColumnIndex(where)).equals("false")) {
                    DLog.v(TAGClass, "onCreate : MDM -> WiFi Direct Settings not allowed ", "");
                    mHandler.removeCallbacksAndMessages(null);
                    finish();
                    return;
                }
            } finally {
                cur.close();
            }
        }

        if (Checker == 0) {
            // Marks the intent so another onCreate with it takes the relaunch branch.
            getIntent().putExtra("CHECKER", -1);
            if (action == null) {
                DLog.v(TAGClass, "OnCreate", " action = null. Do not start DeviceSelectActivity");

                mHandler.removeCallbacksAndMessages(null);
                finish();

            } else if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                // Wi-Fi state is captured before the picker or service can change it, and saved
                // both in the intent and through Utils.
                mWifiStatus = wifi.isWifiEnabled();
                getIntent().putExtra("mWifiStatus", mWifiStatus);
                DLog.v(TAGClass, "onCreate", action + " WiFiStatus = " + mWifiStatus);
                Utils.saveWifiStatus(mWifiStatus);
                onStartActivity();
            }
        } else {
            // Relaunch path: there is no picker, so mP2pDeviceInfoList stays null and no send
            // happens here. The 2000 ms message finishes the activity.
            onAgainStartActivity();
            mWifiStatus = getIntent().getBooleanExtra("mWifiStatus", false);
            Utils.saveWifiStatus(mWifiStatus);
            mHandler.sendEmptyMessageDelayed(HANDLE_DELAYED_FINISH, 2000);
        }
    }

    /**
     * The picker is opened before the service is started and bound, so either the picker result or
     * the connection can arrive first.
     */
    private void onStartActivity() {
        DLog.v(TAGClass, "onStartActivity", "");
        startDevicePicker();

        startService();
        bindClientService();
        Utils.saveP2pStatus(Utils.isWifiP2pConnected(mThemeContext));
    }

    private void onAgainStartActivity() {
        startService();
        bindClientService();
    }

    @Override
    protected void onDestroy() {
        DLog.v(TAGClass, "onDestroy", "");
        super.onDestroy();
        // Runs after super.onDestroy(); the unbind only happens if bindService had returned true.
        unbindClientService();
    }

    @Override
    protected void onPause() {
        DLog.v(TAGClass, "onPause", "");
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    @Override
    protected void onResume() {
        DLog.v(TAGClass, "onResume", "");
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.v(TAGClass, "onActivityResult", requestCode + " / " + resultCode);

        // Set when neither picker action could be opened. The next result is dropped once, and
        // the flag is cleared.
        if (isP2pPickerFailed) {
            DLog.w(TAGClass, "onActivityResult", "ignore current call");
            isP2pPickerFailed = false;

        } else {
            // Wi-Fi is switched off only if no P2P or Wi-Fi link is up and Wi-Fi was off at
            // launch. The finally block finishes the activity even if a lookup throws.
            if (resultCode == RESULT_CANCELED) {
                try {

                    ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    NetworkInfo p2p_NetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);

                    WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    NetworkInfo wlan_NetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    if (Utils.isWifiP2pConnected(mThemeContext)) {
                        DLog.d(TAGClass, "onActivityResult", "p2p_NetInfo: " + p2p_NetInfo.getDetailedState());
                    } else if (wlan_NetInfo != null && wlan_NetInfo.isConnected()) {
                        DLog.d(TAGClass, "onActivityResult", "wlan_NetInfo: " + wlan_NetInfo.isConnected());
                    } else if (mWifiStatus == false) {
                        DLog.d(TAGClass, "onActivityResult", "Pre Condition Wi-Fi Disabled before FileShare. So set to Wi-Fi disabled.");
                        wifi.setWifiEnabled(false);
                    }
                } catch (Exception e) {
                    DLog.e(TAGClass, "onActivityResult", "errmsg=[" + e.getMessage() + "]");
                } finally {
                    mHandler.removeCallbacksAndMessages(null);
                    finish();
                }

                // finish() does not return early, so this still runs after the finally block.
                Utils.resetP2pStatus();

            } else {
                // data carries the chosen peers as a WifiP2pDeviceList. An empty selection still
                // yields a non-null empty list, and startSending then goes ahead with zero
                // devices.
                WifiP2pDeviceList deviceList = data
                        .getParcelableExtra("com.android.settings.wifi.p2p.WifiP2pDeviceList");

                mP2pDeviceInfoList = new ArrayList<P2pDeviceInfo>();

                DLog.d(TAGClass, "onActivityResult", "+--------------------------------------------------------------------------+");
                DLog.d(TAGClass, "onActivityResult", "devicelist size = " + deviceList.getDeviceList().size());
                for (WifiP2pDevice p2p : deviceList.getDeviceList()) {
                    mP2pDeviceInfoList.add(new P2pDeviceInfo(p2p));
                }
                DLog.d(TAGClass, "onActivityResult", "+--------------------------------------------------------------------------+");
            }

            // After a cancel, mP2pDeviceInfoList is still null, so startSending below only logs.
            super.onActivityResult(requestCode, resultCode, data);

            startSending();
        }
    }

    private ClientService mClientService = null;
    /**
     * Set from bindService's return value, so it can be true before the service is connected.
     */
    private boolean mbBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DLog.i(TAGClass, "onServiceDisconnected", "");
            mClientService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DLog.d(TAGClass, "onServiceConnected", "");
            // The binder cast assumes ClientService returns its own binder type from onBind.
            ClientService.ClinetServiceBinder b = (ClientService.ClinetServiceBinder) service;
            mClientService = b.getService();

            // Covers the order where the picker result came before the connection.
            if (mP2pDeviceInfoList != null) {
                DLog.d(TAGClass, "onServiceConnected", "Late Service bind, Already done onActivityResult()");
                startSending();
            }
        }
    };

    private void bindClientService() {
        DLog.i(TAGClass, "bindClientService", "");
        // Binding is skipped while a connection already exists. The service object comes later,
        // through mConnection.
        if (mClientService == null) {
            Intent intent = new Intent();
            intent.setClass(mThemeContext, ClientService.class);
            intent.setAction("com.samsung.android.app.FileShareClient.SERVICE_BIND");
            mbBound = bindService(intent, mConnection, BIND_AUTO_CREATE);

            startSending();
        }
    }

    private void unbindClientService() {
        DLog.i(TAGClass, "unbindClientService", "");
        // Unbinds whenever bound, connected or not, and clears the field in every case.
        if (mbBound) {
            unbindService(mConnection);
        }
        mClientService = null;
    }

    private void startService() {
        DLog.i(TAGClass, "startService", "");
        Intent intent = new Intent();
        intent.setClass(mThemeContext, ClientService.class);
        intent.setAction("com.samsung.android.app.FileShareClient.SERVICE_BIND");
        // Starting the service as well as binding it keeps it running after this activity unbinds
        // and finishes, so the transfer is not tied to the activity.
        startService(intent);
    }

    private void startDevicePicker() {

        DLog.d(TAGClass, "startDevicePicker", "");
        Intent intent =
                new Intent("com.samsung.settings.WIFI_DIRECT_DEVICE_PICKER");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The picker's result comes back through onActivityResult with DEVICE_PICKER_REQUEST.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // When no activity handles the action, this throws and the catch below tries the
            // second action.
            startActivityForResult(intent, DEVICE_PICKER_REQUEST);
        } catch (Exception e) {
            DLog.w(TAGClass, "startDevicePicker", "Exception:" + e);
            e.printStackTrace();
            try{
                // Fall back to the older picker action
                intent.setAction("android.settings.WIFI_DIRECT_DEVICE_PICKER");
                startActivityForResult(intent, DEVICE_PICKER_REQUEST);
            }catch (Exception e1){
                DLog.w(TAGClass, "startDevicePicker", "Old action Exception:" + e1);
                e1.printStackTrace();
                // No picker opened, so no result will come: the activity ends at once.
                isP2pPickerFailed = true;
                finish();
            }
        }
}
    /**
     * Both inputs must be present. Because it is called from several places, it may run more than
     * once, and only a call that finds both set sends.
     */
    private void startSending() {
        if (mClientService == null) {
            DLog.d(TAGClass, "startSending", "not bind service");
        } else if (mP2pDeviceInfoList == null) {
            DLog.d(TAGClass, "startSending", "not ready device list");
        } else {
            DLog.d(TAGClass, "startSending", "");
            // The service gets the original share intent, including the added CHECKER and
            // mWifiStatus extras, along with the chosen devices.
            mClientService.createOutbound(getIntent(), mP2pDeviceInfoList);

            // Removing pending messages drops the delayed finish, so finish() runs only from this
            // path.
            mHandler.removeCallbacksAndMessages(null);
            finish();
        }
    }

    /**
     * Created on the main thread, so the delayed finish runs there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DLog.d(TAGClass, "handleMessage", "" + msg.what);
            switch (msg.what) {
                case HANDLE_DELAYED_FINISH:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
