package org.welnofen.lib.propeller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms of the SDK's local notifications and posts each notification, which opens
 * the game's launch activity when tapped.  A game may declare a subclass of it instead.
 */
public class PropellerSDKLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String launchActivity = PropellerSDKStorage.loadApplicationLaunchActivityData(context);
        Intent launchIntent = null;

        if (launchActivity != null) {
            launchIntent = new Intent();
            launchIntent.setClassName(context, launchActivity);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        PropellerSDK.handleLocalNotification(context, intent, launchIntent);
    }
}
