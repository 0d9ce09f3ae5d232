/*
 * Listens for Wi-Fi Direct connection-change broadcasts, logs each action with its data, and, when
 * the Utils check reports the peer-to-peer link is no longer connected, stops the delay timer held
 * statically by Outbound.
 */
package com.samsung.android.app.FileShareClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

public class ClientBroadcastReceiver extends BroadcastReceiver {

	private static final String TAGClass = "ClientBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String data = intent.getDataString();
		DLog.d(TAGClass, "onReceive", "action " + action + " // " + data);

		if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			// The broadcast only signals a change, so the current state is read back; a change to
			// a connected state does nothing here.
			if (!Utils.isWifiP2pConnected(context)) {
				DLog.d(TAGClass, "onReceive", "disconnected");
				Outbound.stopDelayTimer();
			}
		}

	}

}
