package org.welnofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKActivity;
import org.welnofen.lib.propeller.PropellerSDKListener;
import org.welnofen.propellersdkunity.PropellerUnityActivity;
import org.welnofen.stubs.GameServer;

/**
 * The start: Android (here Robolectric) starts the Unity game's activity, and this example does
 * the Unity game's part against the stand-in servers of stubs/, printing what the game's calls
 * returned, what the listener and what Unity received.  Its one argument is the servers' data
 * file (stubs/sample-data.json when none is given).
 */
public final class PropellerExample {

    /**
     * The system property that hands the data file to the game run in Robolectric's sandbox.
     */
    private static final String DATA_FILE_PROPERTY = "propeller.example.data";

    /**
     * Not instantiable.
     */
    private PropellerExample() {
    }

    /**
     * Runs the game under Robolectric.
     *
     * @param args The servers' data file, optional.
     */
    public static void main(String[] args) {
        System.setProperty(DATA_FILE_PROPERTY, args.length > 0 ? args[0] : "stubs/sample-data.json");
        Result result = new JUnitCore().run(Request.method(Game.class, "play"));

        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The Unity game's part, run in Robolectric's sandbox.
     */
    @RunWith(RobolectricTestRunner.class)
    public static final class Game {

        /**
         * The game activity Android started.
         */
        private ActivityController<PropellerUnityActivity> mGame;

        /**
         * The number of broadcasts the game received so far.
         */
        private int mBroadcasts;

        /**
         * Plays the game: starts the SDK, syncs, and opens the SDK screen twice.
         *
         * @throws Exception If the data file cannot be read.
         */
        @Test
        public void play() throws Exception {
            File dataFile = new File(System.getProperty(DATA_FILE_PROPERTY));
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()),
                    "UTF-8"));
            JSONObject game = data.getJSONObject("game");
            GameServer server = GameServer.start(dataFile);
            Listener listener = new Listener();

            // Android's part: the device has an account, and the game's activity starts.
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account("player@example.com", "com.google"));
            mGame = Robolectric.buildActivity(PropellerUnityActivity.class).setup();
            LocalBroadcastManager.getInstance(mGame.get()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ++mBroadcasts;
                }
            }, counted());

            // The game's scripts.
            PropellerSDK.useDebugServers(server.onlineSdkUrl(), server.welnofenApiUrl(),
                    server.tournamentApiUrl(), server.challengeApiUrl(), server.cdnApiUrl());
            PropellerSDK.initialize(game.getString("id"), game.getString("secret"));
            PropellerSDK.setNotificationToken("example-push-token");
            await(() -> !server.received("/login").isEmpty() && !server.received("/analytics").isEmpty());
            settle();
            PropellerSDK sdk = PropellerSDK.instance();

            sdk.syncChallengeCounts();
            await(() -> mBroadcasts >= 1);
            sdk.syncTournamentInfo();
            await(() -> mBroadcasts >= 2);
            System.out.println("getChallengeCounts() returned " + sdk.getChallengeCounts());
            System.out.println("getTournamentInfo() returned " + sdk.getTournamentInfo());

            // The page offers a match of the servers' first tournament; the game plays it.
            System.out.println("launch() returned " + sdk.launch(listener));
            page("result?action=respond&tournamentID=" +
                    data.getJSONArray("tournaments").getJSONObject(0).getString("id") +
                    "&matchID=match-1");
            Bundle matchResult = new Bundle();
            matchResult.putString("tournamentID", listener.mMatch.getString("tournamentID"));
            matchResult.putString("matchID", listener.mMatch.getString("matchID"));
            matchResult.putLong("score", 4200);
            System.out.println("launchWithMatchResult() returned " +
                    sdk.launchWithMatchResult(matchResult, listener));
            page("result?action=dismiss");
            settle();

            System.out.println("Unity received:");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
                System.out.println("  " + item.msg);
            }
            server.stop();
        }

        /**
         * Returns the filter of the broadcasts the game relays to Unity.
         *
         * @return The filter.
         */
        private static IntentFilter counted() {
            IntentFilter filter = new IntentFilter("PropellerSDKChallengeCountChanged");

            filter.addAction("PropellerSDKTournamentInfo");
            return filter;
        }

        /**
         * Opens the SDK screen the last launch asked Android for, gives the page's command in
         * place of the online SDK page, and hands the screen's result back to the game.
         *
         * @param command The page's command.
         */
        private void page(String command) {
            Intent started = shadowOf(mGame.get()).getNextStartedActivityForResult().intent;
            ActivityController<PropellerSDKActivity> screen;

            mGame.pause();
            screen = Robolectric.buildActivity(PropellerSDKActivity.class, started).setup();
            WebView webView = (WebView) ((ViewGroup) screen.get()
                    .findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("SDK screen loads " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("the page sends propellersdk://" + command);
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                    "propellersdk://" + command);

            ShadowActivity shadow = shadowOf((Activity) screen.get());
            screen.pause().stop().destroy();
            shadowOf(mGame.get()).receiveResult(started, shadow.getResultCode(),
                    shadow.getResultIntent());
            mGame.resume();
        }

        /**
         * Runs the main looper until the condition holds, for ten seconds at most.
         *
         * @param condition The condition.
         * @throws InterruptedException If interrupted.
         */
        private static void await(BooleanSupplier condition) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;

            while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * Runs the main looper a while, so that answers on their way reach their callbacks.
         *
         * @throws InterruptedException If interrupted.
         */
        private static void settle() throws InterruptedException {
            long end = System.currentTimeMillis() + 500;

            await(() -> System.currentTimeMillis() > end);
        }
    }

    /**
     * The game's listener, printing each callback.
     */
    private static final class Listener extends PropellerSDKListener {

        /**
         * The last match the SDK completed with.
         */
        private Bundle mMatch;

        @Override
        public void sdkCompletedWithExit() {
            System.out.println("listener: sdkCompletedWithExit()");
        }

        @Override
        public void sdkCompletedWithMatch(Bundle match) {
            System.out.println("listener: sdkCompletedWithMatch(" + match + ")");
            mMatch = match;
        }

        @Override
        public void sdkFailed(String message, Bundle result) {
            System.out.println("listener: sdkFailed(" + message + ", " + result + ")");
        }

        @Override
        public void sdkOnCreate(Context activity, Bundle savedInstanceState) {
            System.out.println("listener: sdkOnCreate");
        }

        @Override
        public void sdkOnDestroy(Context activity) {
            System.out.println("listener: sdkOnDestroy");
        }
    }
}
