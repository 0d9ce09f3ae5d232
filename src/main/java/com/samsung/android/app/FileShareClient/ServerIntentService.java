/*
 * Handles intents on the IntentService worker thread and passes a server-running flag to Utils. An
 * intent without an action is logged and stops the service; one with the property action stores
 * its "server_is_running" extra, which is 0 when absent; any other action is ignored.
 */
package com.samsung.android.app.FileShareClient;

import android.app.IntentService;
import android.content.Intent;

public class ServerIntentService extends IntentService {
    private final String PROPERTY_ACTION = "com.samsung.android.app.fileshareclient.SET_SERVER_PROPERTY";
    private static final String TAGClass = "ServerIntentService";

    public ServerIntentService() {
        super(ServerIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            DLog.d(TAGClass, "onHandleIntent", "action is null. Do not handle Intent");
            stopSelf();
            return;
        } else if (PROPERTY_ACTION.equals(action)) {
            int serverProperty = intent.getIntExtra("server_is_running", 0);
            DLog.d(TAGClass, "onHandleIntent", "action : " + action + ", serverproperty : " + serverProperty);
            Utils.setServerIsRunning(serverProperty, getApplicationContext());
        }
    }
}
