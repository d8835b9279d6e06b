/*
 * Checks under Robolectric that starting PropellerUnityActivity records its own class name and the
 * app icon in a private preferences file, and that local broadcasts about challenge counts and
 * tournament info reach Unity as messages. The stub UnityPlayer logs each message under its tag,
 * so the test reads that log to see what Unity received.
 */
package org.welnofen.propellersdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PropellerUnityActivityTest {

    /**
     * The stub writes one log entry per UnitySendMessage call, so this list holds the messages in
     * the order they were sent.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startStoresTheGameAndRelaysBroadcastsToUnityOnlyWhileResumed() {
        // setup() runs create, start and resume, so the activity is resumed and receiving before
        // any broadcast is sent.
        ActivityController<PropellerUnityActivity> game =
                Robolectric.buildActivity(PropellerUnityActivity.class).setup();
        PropellerUnityActivity activity = game.get();
        SharedPreferences application = activity.getSharedPreferences(
                activity.getPackageName() + ".psdk.application", Context.MODE_PRIVATE);

        assertEquals(PropellerUnityActivity.class.getName(),
                application.getString("applicationLaunchActivity", null));
        assertEquals(activity.getApplicationInfo().icon, application.getInt("applicationIcon", 0));
        // Without this check, a zero icon stored as zero would pass the previous assertion
        // trivially.
        assertTrue(activity.getApplicationInfo().icon != 0);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        Intent count = new Intent("PropellerSDKChallengeCountChanged").putExtra("count", 3);
        Bundle info = new Bundle();

        info.putString("name", "A&B Cup");
        info.putString("campaignName", "Spring");
        info.putString("sponsorName", "Welnofen");
        info.putLong("startDate", 10);
        info.putLong("endDate", 20);
        info.putString("logo", "/logo.png");
        broadcasts.sendBroadcast(count);
        broadcasts.sendBroadcast(new Intent("PropellerSDKTournamentInfo").putExtras(info));
        // An info broadcast with no extras is expected to yield an empty message.
        broadcasts.sendBroadcast(new Intent("PropellerSDKTournamentInfo"));
        // A missing count is expected to be sent as "0".
        broadcasts.sendBroadcast(new Intent("PropellerSDKChallengeCountChanged"));
        info.remove("sponsorName");
        broadcasts.sendBroadcast(new Intent("PropellerSDKTournamentInfo").putExtras(info));
        // LocalBroadcastManager delivers on the main looper, so nothing reaches Unity until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Each field is form-encoded before the fields are joined with '&', so "A&B Cup" becomes
        // "A%26B+Cup" and a missing sponsor leaves an empty slot.
        assertEquals(List.of("PropellerSDK.PropellerOnChallengeCountChanged(\"3\")",
                "PropellerSDK.PropellerOnTournamentInfo(\"A%26B+Cup&Spring&Welnofen&10&20&%2Flogo.png\")",
                "PropellerSDK.PropellerOnTournamentInfo(\"\")",
                "PropellerSDK.PropellerOnChallengeCountChanged(\"0\")",
                "PropellerSDK.PropellerOnTournamentInfo(\"A%26B+Cup&Spring&&10&20&%2Flogo.png\")"),
                unityMessages());

        game.pause();
        broadcasts.sendBroadcast(count);
        shadowOf(Looper.getMainLooper()).idle();
        // After the pause, the count broadcast adds nothing, so the log stays at the five earlier
        // messages.
        assertEquals(5, unityMessages().size());
    }
}
