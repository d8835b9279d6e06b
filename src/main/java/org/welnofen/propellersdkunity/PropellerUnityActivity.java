/*
 * Unity activity that forwards lifecycle callbacks to PropellerSDK and relays two local broadcasts
 * to the Unity object "PropellerSDK". The receiver is built in the constructor and its filter in
 * onCreate. It is registered only between onResume and onPause, so broadcasts sent while paused
 * are not delivered. A challenge-count broadcast becomes a decimal string. A tournament-info
 * broadcast becomes an &-joined list of URL-encoded fields. Each message goes out through
 * UnitySendMessage.
 */
package org.welnofen.propellersdkunity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.welnofen.lib.propeller.PropellerSDK;

public class PropellerUnityActivity extends UnityPlayerActivity
{
    private final static String kLogTag = "PropellerUnityActivity";

    private BroadcastReceiver mMessageReceiver;
    private IntentFilter      mIntentFilter;

//-----------------------------------------------------------------------------

    public PropellerUnityActivity()
    {
        mMessageReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle data = intent.getExtras();
                String action = intent.getAction();

                if (action.equals("PropellerSDKChallengeCountChanged"))
                {
                    // A missing count or extras bundle becomes 0 and is sent as decimal text,
                    // e.g. 3 -> "3".
                    int    challengeCount = data == null ? 0 : data.getInt("count", 0);
                    String message        = Integer.toString(challengeCount);

                    UnityPlayer.UnitySendMessage("PropellerSDK",
                                                 "PropellerOnChallengeCountChanged",
                                                 message);
                }
                else if (action.equals("PropellerSDKTournamentInfo"))
                {
                    String message;

                    if (data == null)
                    {
                        // A broadcast without extras sends an empty message rather than six empty
                        // fields.
                        message = "";
                    }
                    else
                    {
                        // Field order is fixed: name, campaignName, sponsorName, startDate,
                        // endDate, logo. A missing text field is sent empty. Each value is
                        // URL-encoded so an "&" inside it cannot split fields, e.g. "A&B" -> "A%26B".
                        List<String> parameters = new ArrayList<String>();

                        try
                        {
                            parameters.add(URLEncoder.encode(data.getString("name", ""), "UTF-8"));
                            parameters.add(URLEncoder.encode(data.getString("campaignName", ""), "UTF-8"));
                            parameters.add(URLEncoder.encode(data.getString("sponsorName", ""), "UTF-8"));

                            // Missing dates read as 0 and are sent as "0"; digits pass through
                            // encoding unchanged, e.g. 1500 -> "1500".
                            parameters.add(URLEncoder.encode(Long.toString(data.getLong("startDate")), "UTF-8"));
                            parameters.add(URLEncoder.encode(Long.toString(data.getLong("endDate")), "UTF-8"));

                            parameters.add(URLEncoder.encode(data.getString("logo", ""), "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            // Java platforms must support UTF-8, so this is not expected; if it
                            // happens, the fields added so far are still joined and sent.
                            Log.w(kLogTag, e);
                        }

                        // Six fields give five separators, e.g. "Cup&&&0&0&" when only name is set
                        // to "Cup".
                        message = TextUtils.join("&", parameters);
                    }

                    UnityPlayer.UnitySendMessage("PropellerSDK",
                                                 "PropellerOnTournamentInfo",
                                                 message);
                }
            }
        };
    }

//-----------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle bundle)
    {
        Log.i(kLogTag, "onCreate");
        super.onCreate(bundle);

        // Forwarded only after the base activity has finished its own creation.
        PropellerSDK.onCreate(this);

        // Built here because onCreate precedes onResume, which needs this filter to register the
        // receiver.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("PropellerSDKChallengeCountChanged");
        mIntentFilter.addAction("PropellerSDKTournamentInfo");
    }

//-----------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(kLogTag, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is passed to the SDK after the base class handles it, whatever the
        // request code.
        PropellerSDK.onActivityResult(this, requestCode, resultCode, data);
    }

//-----------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
        Log.i(kLogTag, "onResume");
        super.onResume();

        PropellerSDK.onResume(this);

        // Registered on each resume and unregistered on each pause, so registration and
        // unregistration stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, mIntentFilter);
    }

//-----------------------------------------------------------------------------

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregistering here stops Unity messages from these broadcasts while the activity is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

//-----------------------------------------------------------------------------

}
