package org.welnofen.lib.propeller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.welnofen.propellersdkunity.PropellerUnityActivity;
import org.welnofen.stubs.GameServer;

/**
 * Starts the game's stand-in servers and the game activity for each test, with the SDK's static
 * state cleared as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {

    protected GameServer mServer;
    protected ActivityController<PropellerUnityActivity> mGame;

    @Before
    public void startGameAndServers() throws Exception {
        for (String name : new String[] {"sInstance", "sActivity", "sPropellerSDKActivity",
                "sLocalNotificationReceiverClass", "sNotificationToken", "sNotificationWelnofenId",
                "sNotificationWelnofenData", "sEnvironment"}) {
            clear(PropellerSDK.class, name);
        }
        clear(WelnofenAPI.class, "sInstance");
        clear(PropellerSDKCooldownManager.class, "sInstance");
        clear(PropellerSDKAnalytics.class, "sInstance");
        mServer = GameServer.start(new File(dataFile()));
        mGame = Robolectric.buildActivity(PropellerUnityActivity.class).setup();
    }

    @After
    public void stopServers() {
        mServer.stop();
    }

    protected String dataFile() {
        return "stubs/sample-data.json";
    }

    protected static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);

        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Points the SDK at the stand-in servers and initializes it, as the game does.
     */
    protected void initialize(String auxData) {
        useServers();
        PropellerSDK.initialize("propeller-demo", "demo-secret", auxData);
        awaitDynamicData();
    }

    protected void useServers() {
        PropellerSDK.useDebugServers(mServer.onlineSdkUrl(), mServer.welnofenApiUrl(),
                mServer.tournamentApiUrl(), mServer.challengeApiUrl(), mServer.cdnApiUrl());
    }

    protected void awaitDynamicData() {
        await(() -> PropellerSDKStorage.loadDynamicData(mGame.get()).containsKey("checksum"));
    }

    /**
     * Runs the main looper until the condition holds, as the requests' callbacks arrive.
     */
    protected static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;

        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Runs the main looper a while, so that answers already on their way reach their callbacks.
     */
    protected static void settle() {
        long deadline = System.currentTimeMillis() + 300;

        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Collects the local broadcasts of the given action.
     */
    protected List<Intent> broadcasts(String action) {
        List<Intent> received = new ArrayList<Intent>();

        LocalBroadcastManager.getInstance(mGame.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /**
     * Waits until the servers received the given number of requests of the path.
     */
    protected void awaitRequests(String pathEnd, int count) {
        await(() -> mServer.received(pathEnd).size() >= count);
    }
}
