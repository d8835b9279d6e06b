/*
 * Runs the SDK against the GameServer instances started for each test and checks the requests they
 * received and what the SDK stored. The tests cover initialize, dynamic data with checksums and a
 * moved CDN, login from a notification token, challenge counts with token renewal, tournament
 * info, and analytics events. Answers that arrive asynchronously are waited for with await,
 * awaitRequests and settle. Broadcasts are collected by receivers registered before the call that
 * triggers them.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.welnofen.stubs.GameServer;

public class ServersTest extends SdkTestSupport {

    private SharedPreferences userDetails() {
        return PropellerSDKStorage.getUserDetailsSharedPreferences(mGame.get());
    }

    /** Logs the device in with its Google account, as setNotificationToken does. */
    private void logIn() {
        // The added account supplies the login's provider and email. Setting the token before
        // initialize leads to a login, and the wait ends once a token is stored.
        shadowOf(AccountManager.get(mGame.get()))
                .addAccount(new Account("player@example.com", "com.google"));
        PropellerSDK.setNotificationToken("push-token");
        initialize(null);
        await(() -> userDetails().contains(PropellerSDKUserDetail.TOKEN.value()));
    }

    @Test
    public void initializeRefusesAnEmptyGameIdOrSecret() {
        useServers();

        // An empty id and a null secret both throw, and no instance is left behind.
        assertThrows(AssertionError.class, () -> PropellerSDK.initialize("", "demo-secret"));
        assertThrows(AssertionError.class, () -> PropellerSDK.initialize("propeller-demo", null));
        assertNull(PropellerSDK.instance());
    }

    @Test
    public void initializeKeepsTheFirstEnvironmentStoresDynamicDataAndSendsAppRun() {
        Activity activity = mGame.get();

        // Before initialize the key reads its default of 60; after initialize the servers' data
        // sets it to 30.
        assertEquals(60L, PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.value(activity));
        initialize(null);
        // Calling useSandbox after initialize leaves the environment at DEBUG, as set by
        // useServers.
        PropellerSDK.useSandbox();

        assertEquals(PropellerSDKEnvironment.DEBUG, PropellerSDK.getEnvironment());
        assertEquals(30L, PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.value(activity));
        assertEquals(mServer.cdnApiUrl(), PropellerSDKDynamicData.CDN_API_URL.value(activity));
        // The first analytics request is "App run", tagged with the stored analytics id and osType
        // "Android".
        awaitRequests("/analytics", 1);
        Map<String, String> appRun = mServer.received("/analytics").get(0);
        assertEquals("App run", appRun.get("event"));
        assertEquals(userDetails().getString(PropellerSDKUserDetail.ANALYTICS_ID.value(), null),
                appRun.get("userAnalyticsId"));
        assertEquals("Android", appRun.get("osType"));
    }

    @Test
    public void unchangedDynamicDataStoresNothingAndAFailedRequestFallsBackToTheOwnCdn()
            throws Exception {
        Activity activity = mGame.get();
        Bundle moved = new Bundle();

        initialize(null);
        // Stores changed values locally, including a CDN URL under /moved, and clears the
        // cooldowns so requestDynamicData can run at once.
        moved.putString("cdnApiUrl", "{\"dataType\":\"string\",\"dataValue\":\"" +
                mServer.cdnApiUrl() + "/moved\"}");
        moved.putString("cooldownSyncChallengeCounts", "{\"dataType\":\"integer\",\"dataValue\":\"99\"}");
        PropellerSDKStorage.storeDynamicData(activity, moved);
        clear(PropellerSDKCooldownManager.class, "sInstance");

        assertTrue(WelnofenAPI.instance().requestDynamicData(activity));
        // Three /dynamic_information requests arrive, one of them at the moved CDN path. The
        // second and third send the stored checksum. The local values, 99 and the moved URL,
        // remain afterwards.
        awaitRequests("/dynamic_information", 3);
        settle();

        List<Map<String, String>> requests = mServer.received("/dynamic_information");
        String checksum = PropellerSDKStorage.loadDynamicData(activity).getString("checksum");
        assertEquals(checksum, requests.get(1).get("checksum"));
        assertEquals(checksum, requests.get(2).get("checksum"));
        assertEquals(1, mServer.received("/moved/games/propeller-demo/dynamic_information").size());
        assertEquals(mServer.cdnApiUrl() + "/moved",
                PropellerSDKDynamicData.CDN_API_URL.value(activity));
        assertEquals(99L, PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.value(activity));
        // A repeat call now returns false, unlike the first call made right after the cooldowns
        // were cleared.
        assertFalse(WelnofenAPI.instance().requestDynamicData(activity));
    }

    @Test
    public void notificationTokenLogsTheDeviceInAndStoresTheUser() throws Exception {
        logIn();

        // The login sends the provider and email as JSON, the push token in pushInfo, and the game
        // secret. Its answer fills in id, type, country and an analytics id.
        Map<String, String> login = mServer.received("/login").get(0);
        JSONObject credentials = new JSONObject(login.get("login"));
        assertEquals("google", credentials.getString("provider"));
        assertEquals("player@example.com", credentials.getString("email"));
        assertEquals("push-token", new JSONObject(login.get("pushInfo")).getString("pushToken"));
        assertEquals("demo-secret", login.get("secret"));
        assertEquals("u1", userDetails().getString(PropellerSDKUserDetail.ID.value(), null));
        assertEquals("google", userDetails().getString(PropellerSDKUserDetail.TYPE.value(), null));
        assertEquals("US", userDetails().getString(PropellerSDKUserDetail.COUNTRY.value(), null));
        assertFalse(userDetails().getString(PropellerSDKUserDetail.ANALYTICS_ID.value(), "").isEmpty());

        // Setting the same token again must not send a second login.
        PropellerSDK.setNotificationToken("push-token");
        settle();
        assertEquals(1, mServer.received("/login").size());
    }

    @Test
    public void challengeCountsAddUpRenewAStaleTokenAndWaitOutTheCooldown() {
        logIn();
        List<Intent> counts = broadcasts("PropellerSDKChallengeCountChanged");
        // With a stale token, the first count request is refused. The SDK renews the token through
        // /api/games/, passing the stale one as oldToken, stores the new token and repeats the
        // count request. That gives two count requests and one broadcast of 3.
        userDetails().edit().putString(PropellerSDKUserDetail.TOKEN.value(), "stale").commit();

        PropellerSDK.instance().syncChallengeCounts();
        await(() -> counts.size() == 1);

        assertEquals(3, counts.get(0).getIntExtra("count", -1));
        assertEquals(3, PropellerSDK.instance().getChallengeCounts());
        assertEquals(2, mServer.received("/groups/count/").size());
        assertEquals("stale", mServer.received("/groups/count/").get(0).get("authtoken"));
        assertEquals("stale", mServer.received("/api/games/").get(0).get("oldToken"));
        assertNotEquals("stale",
                userDetails().getString(PropellerSDKUserDetail.TOKEN.value(), null));

        // A local setChallengeCounts broadcasts 4, and a sync inside the cooldown sends no third
        // request.
        PropellerSDK.instance().setChallengeCounts(4);
        PropellerSDK.instance().syncChallengeCounts();
        settle();
        assertEquals(2, mServer.received("/groups/count/").size());
        assertEquals(4, counts.get(1).getIntExtra("count", -1));
    }

    @Test
    public void aTokenStillRefusedAfterItsRenewalEndsTheChallengeCountRequest() throws Exception {
        // This challenge server refuses the token even after renewal: counts are requested twice
        // and renewal happens once, with no further retry.
        GameServer otherChallengeServer = GameServer.start(new File(dataFile()));

        try {
            PropellerSDK.useDebugServers(mServer.onlineSdkUrl(), mServer.welnofenApiUrl(),
                    mServer.tournamentApiUrl(), otherChallengeServer.challengeApiUrl(),
                    mServer.cdnApiUrl());
            logIn();
            PropellerSDK.instance().syncChallengeCounts();
            await(() -> otherChallengeServer.received("/groups/count/").size() >= 2);
            settle();

            assertEquals(2, otherChallengeServer.received("/groups/count/").size());
            assertEquals(1, mServer.received("/api/games/").size());
        }
        finally {
            otherChallengeServer.stop();
        }
    }

    @Test
    public void anAnonymousUserGetsNoChallengeCountRequest() throws Exception {
        List<Intent> counts = broadcasts("PropellerSDKChallengeCountChanged");

        // Without an account the login uses the "harvest" provider. The sync then sends no count
        // request and broadcasts 0.
        PropellerSDK.setNotificationToken("push-token");
        initialize(null);
        await(() -> userDetails().contains(PropellerSDKUserDetail.TOKEN.value()));
        assertEquals("harvest", new JSONObject(mServer.received("/login").get(0).get("login"))
                .getString("provider"));

        PropellerSDK.instance().syncChallengeCounts();
        settle();
        assertEquals(0, mServer.received("/groups/count/").size());
        assertEquals(1, counts.size());
        assertEquals(0, counts.get(0).getIntExtra("count", -1));
    }

    @Test
    public void tournamentInfoKeepsTheUsersCountryAndBroadcastsTheRunningTournament()
            throws Exception {
        Activity activity = mGame.get();
        List<Intent> infos = broadcasts("PropellerSDKTournamentInfo");

        // One sync stores both tournaments, broadcasts the running one, and gives start and end in
        // seconds, here an hour ago and two days ahead, within 5 s.
        initialize(null);
        PropellerSDK.instance().syncTournamentInfo();
        await(() -> infos.size() == 1);

        assertEquals("Spring Cup", infos.get(0).getStringExtra("name"));
        JSONArray stored = new JSONArray(PropellerSDKStorage.loadTournamentInfoData(activity));
        assertEquals(2, stored.length());
        assertEquals("Summer Cup", stored.getJSONObject(1).getString("name"));
        Bundle info = PropellerSDK.instance().getTournamentInfo();
        assertEquals("Spring Season", info.getString("campaignName"));
        assertEquals(System.currentTimeMillis() / 1000 - 3600, info.getLong("startDate"), 5);
        assertEquals(System.currentTimeMillis() / 1000 + 172800, info.getLong("endDate"), 5);

        // A stored country comes before the locale's; inside the cooldown nothing is requested.
        userDetails().edit().putString(PropellerSDKUserDetail.COUNTRY.value(), "FR").commit();
        // Inside the cooldown the sync broadcasts again without a new /presence request. After the
        // cooldowns are cleared, a new request returns a different running tournament.
        PropellerSDK.instance().syncTournamentInfo();
        await(() -> infos.size() == 2);
        assertEquals(1, mServer.received("/presence").size());
        clear(PropellerSDKCooldownManager.class, "sInstance");
        PropellerSDK.instance().syncTournamentInfo();
        await(() -> infos.size() == 3);
        assertEquals("Paris Open", infos.get(2).getStringExtra("name"));
    }

    @Test
    public void launchesSendTheirAnalyticsEvents() {
        PropellerSDKListener listener = new RecordingListener();
        Bundle match = new Bundle();
        List<String> events = new ArrayList<String>();

        initialize(null);
        match.putString(PropellerSDKParam.TOURNAMENT_ID.value(), "t-spring");
        match.putString(PropellerSDKParam.MATCH_ID.value(), "m-1");
        match.putLong(PropellerSDKParam.SCORE.value(), 120);
        // The three launches plus the "App run" from initialize make four analytics events in call
        // order, and the match and tournament ids travel with their events.
        PropellerSDK.instance().launch(listener);
        PropellerSDK.instance().launchWithTournament("t-spring", listener);
        PropellerSDK.instance().launchWithMatchResult(match, listener);
        awaitRequests("/analytics", 4);

        for (Map<String, String> request : mServer.received("/analytics")) {
            events.add(request.get("event"));
        }
        assertEquals(List.of("App run", "Launch", "Launch with tournament", "Launch with result"),
                events);
        assertEquals("m-1", mServer.received("/analytics").get(3).get("matchId"));
        assertEquals("t-spring", mServer.received("/analytics").get(2).get("tournamentId"));
    }
}
