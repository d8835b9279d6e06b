package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SdkScreenTest extends SdkTestSupport {

    /**
     * One listener per test, and its mCalls keeps growing across several launches within the same
     * test.
     */
    private final RecordingListener mListener = new RecordingListener();
    /**
     * The intent of the most recent launch, set by launched(); returnToGame needs it to pair the
     * result with its request.
     */
    private Intent mStarted;

    private PropellerSDK sdk() {
        return PropellerSDK.instance();
    }

    /**
     * Extra names are the game's package name followed by ".intent_extra_psdk_" and the given
     * name, such as "params".
     */
    private String extra(String name) {
        return mGame.get().getPackageName() + ".intent_extra_psdk_" + name;
    }

    /** The launch parameters of the intent the last launch handed to Android. */
    private Bundle launched() {
        // Takes the queued started intent off the shadow activity, so call this once per launch.
        mStarted = shadowOf(mGame.get()).getNextStartedActivityForResult().intent;
        return mStarted.getBundleExtra(extra("params"));
    }

    /** Opens the SDK screen from the intent the last launch handed to Android. */
    private ActivityController<PropellerSDKActivity> openScreen() {
        launched();
        // Pauses the game before the screen is set up, in the order Android uses when a new
        // activity covers the game.
        mGame.pause();
        return Robolectric.buildActivity(PropellerSDKActivity.class, mStarted).setup();
    }

    private static WebView webView(Activity screen) {
        // Expects the WebView to be the first child of the screen's content view; the cast fails
        // if the layout puts something else there.
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String lastPageUrl(ActivityController<PropellerSDKActivity> screen) {
        return shadowOf(webView(screen.get())).getLastLoadedUrl();
    }

    /** The page navigates to one of its commands. */
    private static void page(ActivityController<PropellerSDKActivity> screen, String command) {
        WebView webView = webView(screen.get());

        // Asserting true checks that the client handles the command itself instead of letting the
        // WebView load it as a page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "propellersdk://" + command));
    }

    /** Hands the screen's result back to the game activity, as Android does. */
    private void returnToGame(ActivityController<PropellerSDKActivity> screen) {
        ShadowActivity shadow = shadowOf(screen.get());

        // Reads the result code and intent from the shadow, tears the screen down, and delivers
        // the result paired with the stored launch intent; then the game resumes as on a real
        // return.
        screen.pause().stop().destroy();
        shadowOf(mGame.get()).receiveResult(mStarted, shadow.getResultCode(),
                shadow.getResultIntent());
        mGame.resume();
    }

    /**
     * Keeps results and social calls in their order and drops the lifecycle entries, which all
     * begin with "on".
     */
    private List<String> outcomes() {
        List<String> outcomes = new ArrayList<String>();

        for (String call : mListener.mCalls) {
            if (!call.startsWith("on")) {
                outcomes.add(call);
            }
        }
        return outcomes;
    }

    /**
     * A null score leaves SCORE out, and such a match is treated as invalid by
     * launchWithMatchResult.
     */
    private static Bundle match(String tournamentId, String matchId, Long score) {
        Bundle match = new Bundle();

        match.putString(PropellerSDKParam.TOURNAMENT_ID.value(), tournamentId);
        match.putString(PropellerSDKParam.MATCH_ID.value(), matchId);
        if (score != null) {
            match.putLong(PropellerSDKParam.SCORE.value(), score);
        }
        return match;
    }

    @Test
    public void launchOpensTheScreenWithTheLaunchParametersAndOrientation() {
        initialize(null);
        // The "landscape" setting must reach the screen as SCREEN_ORIENTATION_LANDSCAPE.
        sdk().setOrientation("landscape");

        assertTrue(sdk().launch(mListener));
        ActivityController<PropellerSDKActivity> screen = openScreen();

        assertTrue(PropellerSDK.hasLaunched());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                screen.get().getRequestedOrientation());
        Uri page = Uri.parse(lastPageUrl(screen));
        // The loaded page is the servers' SDK URL plus query parameters. userPresent and hostLogin
        // are 0 here because no user is stored and initialize(null) is used.
        assertEquals(mServer.onlineSdkUrl(), page.getScheme() + "://" + page.getAuthority() +
                page.getPath());
        assertEquals("launch", page.getQueryParameter("action"));
        assertEquals("propeller-demo", page.getQueryParameter("gameID"));
        assertEquals(PropellerSDKUtil.getUID(mGame.get()), page.getQueryParameter("deviceID"));
        assertEquals("0", page.getQueryParameter("userPresent"));
        assertEquals("0", page.getQueryParameter("hostLogin"));
        assertEquals(PropellerSDKStorage.getUserDetailsSharedPreferences(mGame.get())
                .getString(PropellerSDKUserDetail.ANALYTICS_ID.value(), null),
                page.getQueryParameter("analyticsID"));
        assertEquals(String.valueOf(mGame.get().getResources().getDisplayMetrics().widthPixels),
                page.getQueryParameter("screenWidth"));
    }

    @Test
    public void aValidMatchResultIsRelaunchedUntilAnInvalidOneClearsIt() {
        initialize(null);

        // A valid result is kept: a plain launch() repeats action "result" with the same match id
        // and score. A result without a score then clears it, and later launches are plain again,
        // while a tournament launch still sends its own action.
        assertTrue(sdk().launchWithMatchResult(match("t-spring", "m-1", 120L), mListener));
        assertEquals("result", launched().getString("action"));
        assertTrue(sdk().launch(mListener));
        Bundle relaunched = launched();
        assertEquals("result", relaunched.getString("action"));
        assertEquals("m-1", relaunched.getString("matchID"));
        assertEquals(120L, relaunched.getLong("score"));

        assertTrue(sdk().launchWithMatchResult(match("t-spring", "m-2", null), mListener));
        assertEquals("launch", launched().getString("action"));
        assertTrue(sdk().launch(mListener));
        assertEquals("launch", launched().getString("action"));
        assertTrue(sdk().launchWithTournament("t-summer", mListener));
        Bundle tournament = launched();
        assertEquals("tournament", tournament.getString("action"));
        assertEquals("t-summer", tournament.getString("tournamentID"));
    }

    @Test
    public void thePagesResultsReachTheListener() {
        initialize(null);
        // Each command gets a fresh launch and screen. The expected outcomes, in order: dismiss
        // and logout both exit, respond gives a match bundle without the action key, failed
        // carries its message and code, and an unknown action reports a failure.
        String[] commands = {"result?action=dismiss", "result?action=logout",
                "result?action=respond&tournamentID=t-spring&matchID=m-9",
                "result?action=failed&message=Oops&code=7", "result?action=unknown"};

        for (String command : commands) {
            sdk().launch(mListener);
            ActivityController<PropellerSDKActivity> screen = openScreen();
            page(screen, command);
            assertTrue(screen.get().isFinishing());
            returnToGame(screen);
            if (command.contains("respond")) {
                assertEquals("m-9", mListener.mData.getString("matchID"));
                assertFalse(mListener.mData.containsKey("action"));
            }
            if (command.contains("failed")) {
                assertEquals("7", mListener.mData.getString("code"));
            }
        }

        sdk().launch(mListener);
        ActivityController<PropellerSDKActivity> screen = openScreen();
        WebView webView = webView(screen.get());
        // A page load error ends the screen as a failure with the error description and no result
        // bundle, so mData ends as null.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "Host unreachable",
                lastPageUrl(screen));
        returnToGame(screen);

        List<String> outcomes = outcomes();
        assertEquals(List.of("exit", "exit", "match", "failed: Oops"), outcomes.subList(0, 4));
        assertTrue(outcomes.get(4).endsWith("Invalid or unhandled result data action"));
        assertEquals("failed: Host unreachable", outcomes.get(5));
        assertNull(mListener.mData);
    }

    @Test
    public void backExitsAndEachLifecycleStepReachesTheListener() {
        initialize(null);
        sdk().launch(mListener);
        ActivityController<PropellerSDKActivity> screen = openScreen();

        // Back reports exit before the screen's pause step, and it clears hasLaunched once the
        // screen has returned.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        returnToGame(screen);

        assertEquals(List.of("onCreate", "onStart", "onResume", "exit", "onPause", "onStop",
                "onDestroy"), mListener.mCalls);
        assertFalse(PropellerSDK.hasLaunched());
    }

    @Test
    public void socialActionsReachTheGameOnlyWhenDeclaredAndThePageHearsTheOutcome() {
        Activity game = mGame.get();
        SharedPreferences userDetails = PropellerSDKStorage.getUserDetailsSharedPreferences(game);
        String login = "{\"provider\":\"facebook\",\"email\":\"player@example.com\"}";

        useServers();
        // With this initialize overload and two true flags, the page URL carries hostLogin=1.
        PropellerSDK.initialize("propeller-demo", "demo-secret", true, true, false);
        awaitDynamicData();
        sdk().launch(mListener);
        ActivityController<PropellerSDKActivity> screen = openScreen();
        assertEquals("1", Uri.parse(lastPageUrl(screen)).getQueryParameter("hostLogin"));

        // Login and invite reach the listener, but share is not passed on here, so only two
        // entries appear.
        page(screen, "login?allowCache=true");
        page(screen, "invite?subject=Join&longMessage=Long&shortMessage=Short&linkUrl=http://x");
        page(screen, "share?subject=Look");
        assertEquals(List.of("login true", "invite Join http://x"), outcomes());

        // A user id is stored first to show that a completed social login removes it, stores the
        // login JSON and tells the page true. The same login without its email is refused, and the
        // page hears false.
        userDetails.edit().putString(PropellerSDKUserDetail.ID.value(), "u9").commit();
        assertTrue(sdk().sdkSocialLoginCompleted(login));
        assertEquals("javascript:PropellerSDK.socialLoginCompleted(true)", lastPageUrl(screen));
        assertEquals(login, PropellerSDKStorage.loadSocialLoginData(game));
        assertFalse(userDetails.contains(PropellerSDKUserDetail.ID.value()));

        assertFalse(sdk().sdkSocialLoginCompleted("{\"provider\":\"facebook\"}"));
        assertEquals("javascript:PropellerSDK.socialLoginCompleted(false)", lastPageUrl(screen));
        assertTrue(sdk().sdkSocialInviteCompleted());
        assertEquals("javascript:PropellerSDK.socialInviteCompleted()", lastPageUrl(screen));
        assertTrue(sdk().sdkSocialShareCompleted());
        assertEquals("javascript:PropellerSDK.socialShareCompleted()", lastPageUrl(screen));
    }

    @Test
    public void thePagesUserAndChallengeCountCommandsAreStored() {
        SharedPreferences userDetails =
                PropellerSDKStorage.getUserDetailsSharedPreferences(mGame.get());

        initialize(null);
        sdk().launch(mListener);
        ActivityController<PropellerSDKActivity> screen = openScreen();
        // Only known user fields are stored, so "other" is dropped. startDate is taken as
        // milliseconds and stored as yyyy-MM-dd HH:mm:ss in the default zone.
        page(screen, "user?id=u7&type=facebook&startDate=86400000&country=CA&other=x");
        page(screen, "challengecount?count=7");

        assertEquals("u7", userDetails.getString(PropellerSDKUserDetail.ID.value(), null));
        assertEquals("CA", userDetails.getString(PropellerSDKUserDetail.COUNTRY.value(), null));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
                new Date(86400000L)),
                userDetails.getString(PropellerSDKUserDetail.START_DATE.value(), null));
        assertFalse(userDetails.contains("other"));
        assertEquals(7, sdk().getChallengeCounts());

        page(screen, "result?action=dismiss");
        returnToGame(screen);
        sdk().launch(mListener);
        // Once a user is stored, the next launch reports userPresent as 1.
        assertEquals("1", launched().getString("userPresent"));
    }
}
