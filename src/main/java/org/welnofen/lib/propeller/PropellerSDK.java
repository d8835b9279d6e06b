package org.welnofen.lib.propeller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Propeller SDK.  The SDK launches a {@link PropellerSDKActivity} with data that identifies
 * the game and specifies the game's capabilities and initial state, and passes the activity's
 * results back to the game through a {@link PropellerSDKListener}.
 *
 * <p />Use of the {@link PropellerSDK} in a game starts with the call to {@link
 * PropellerSDK#initialize(String, String)}.  Initialization validates the game ID and game secret,
 * restores any pending cooldowns of the {@link PropellerSDKCooldownManager}, starts analytics and
 * the Welnofen API.  After initialization, the SDK can be launched using
 * {@link #launch(PropellerSDKListener)} or
 * {@link #launchWithMatchResult(Bundle, PropellerSDKListener)}.  The {@link PropellerSDKActivity}
 * is started for a result, and the {@link PropellerSDKListener} supplied at launch receives the
 * SDK state changes described by the {@link PropellerSDKListener}.  The {@link PropellerSDKActivity}
 * completes with one of the result states of {@link PropellerSDKResult.State} and the associated
 * data described in the {@link PropellerSDKResult}.</p>
 */
public final class PropellerSDK {

    /**
     * An {@link SimpleDateFormat} to apply the time format: yyyy-MM-dd HH:mm:ss.
     */
    private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * The notification key for the notification's message.
     */
    private static final String NOTIFICATION_KEY_MESSAGE = "message";

    /**
     * The notification key for the notification's custom data.
     */
    private static final String NOTIFICATION_KEY_CUSTOM_DATA = "customData";

    /**
     * The notification key for the notification's Welnofen data.
     */
    private static final String NOTIFICATION_KEY_WELNOFEN_DATA = "welnofenData";

    /**
     * The notification key for the notification's ticker text.
     */
    private static final String NOTIFICATION_KEY_TICKER = "ticker";

    /**
     * The notification key for the notification's title text.
     */
    private static final String NOTIFICATION_KEY_TITLE = "title";

    /**
     * The notification key for the notification's text.
     */
    private static final String NOTIFICATION_KEY_TEXT = "text";

    /**
     * The notification key for the notification's number.
     */
    private static final String NOTIFICATION_KEY_NUMBER = "number";

    /**
     * The extra intent data key for the notification's Welnofen ID.
     */
    private static final String INTENT_EXTRA_PSDK_WELNOFEN_ID = ".intent_extra_psdk_welnofen_id";

    /**
     * The extra intent data key for the notification Welnofen data.
     */
    private static final String INTENT_EXTRA_PSDK_WELNOFEN_DATA = 
            ".intent_extra_psdk_welnofen_data";

    /**
     * The {@link PropellerSDK} singleton instance.
     */
    private static PropellerSDK sInstance;
    
    /**
     * The currently active {@link Activity}.
     */
    private static Activity sActivity;
    
    /**
     * The currently active {@link PropellerSDKActivity}, e.g. launched.
     */
    private static PropellerSDKActivity sPropellerSDKActivity;

    /**
     * The local notification receiver {@link Class}.
     */
    private static Class<?> sLocalNotificationReceiverClass;

    /**
     * The game ID associated with the game using the {@link PropellerSDK} or {@code null} if not
     * yet defined.
     */
    private String mGameId;

    /**
     * The game secret associated with the game using the {@link PropellerSDK} or {@code null} if
     * not yet defined.
     */
    private String mGameSecret;

    /**
     * The user device ID.
     */
    private String mDeviceId;

    /**
     * The user device operating system version.
     */
    private String mOSVersion;

    /**
     * The user device platform.
     */
    private String mPlatform;

    /**
     * The {@link Intent} with the {@link PropellerSDKResult} extra data.  It is stored when
     * {@link #onActivityResult(Activity, int, int, Intent)} is called and handled, then cleared,
     * in {@link #onResume(Activity)}.
     */
    private Intent mResultData;
    
    /**
     * The {@link PropellerSDKSocialProviderManager} instance associated with the game.
     */
    private PropellerSDKSocialProviderManager mSocialProviderManager;
    
    /**
     * The {@link PropellerSDKListener} supplied at the most recent launch, which receives the SDK
     * state changes.
     */
    private PropellerSDKListener mListener;

    /**
     * The user challenge count.
     */
    private int mChallengeCount;

    /**
     * The game's orientation.
     */
    private PropellerSDKOrientation mGameOrientation;

    /**
     * The notification token or {@code null} if none.
     */
    private static String sNotificationToken;

    /**
     * The notification Welnofen ID or {@code null} if none.
     */
    private static String sNotificationWelnofenId;

    /**
     * The notification Welnofen data or {@code null} if none.
     */
    private static String sNotificationWelnofenData;

    /**
     * The {@link PropellerSDKEnvironment} or {@code null} if not yet defined.
     */
    private static PropellerSDKEnvironment sEnvironment;

    /**
     * Constructs the {@link PropellerSDK} with the specified game ID and game secret, and other
     * optional parameters.
     *
     * <p />If the auxiliary data is specified, it must be a JSON encoded string with the following
     * basic format.</p>
     *
     * <pre>
     * {
     *     "social": [{"provider" : "facebook", "cap" : ["login","invite","share"]}]
     * }
     * </pre>
     *
     * @param gameId The Propeller game ID.
     * @param gameSecret The Propeller game secret.
     * @param environment A {@link PropellerSDKEnvironment}, which must not be {@code null}.
     * @param auxData The auxiliary custom data or {@code null} if none.
     */
    private PropellerSDK(String gameId, String gameSecret, PropellerSDKEnvironment environment,
            String auxData) {
        // A failed check throws AssertionError, and the instance is not created.
        Assert.assertNotNull("The SDK environment is undefined", environment);

        String onlineSdkUrl = (String) PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity);
        String welnofenApiUrl = (String) PropellerSDKDynamicData.WELNOFEN_API_URL.value(sActivity);
        String tournamentApiUrl = (String) PropellerSDKDynamicData.TOURNAMENT_API_URL.value(sActivity);
        String challengeApiUrl = (String) PropellerSDKDynamicData.CHALLENGE_API_URL.value(sActivity);
        String cdnApiUrl = (String) PropellerSDKDynamicData.CDN_API_URL.value(sActivity);
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.VERBOSE, "PropellerSDK initializing with params " +
                gameId + ", " + onlineSdkUrl + ", " +
                welnofenApiUrl + ", " + tournamentApiUrl + ", " + challengeApiUrl + ", " +
                cdnApiUrl + ", " + environment.analyticsId());
        // Each server URL is checked separately, so the assertion message names the one that is
        // missing or malformed.
        Assert.assertTrue("The online SDK server URL is undefined or the format is invalid",
                isValidUrl(onlineSdkUrl));
        Assert.assertTrue("The Welnofen API server URL is undefined or the format is invalid",
                isValidUrl(welnofenApiUrl));
        Assert.assertTrue("The Tournament API server URL is undefined or the format is invalid",
                isValidUrl(tournamentApiUrl));
        Assert.assertTrue("The Challenge API server URL is undefined or the format is invalid",
                isValidUrl(challengeApiUrl));
        Assert.assertTrue("The CDN API server URL is undefined or the format is invalid",
                isValidUrl(cdnApiUrl));

        mGameId = gameId;
        mGameSecret = gameSecret;
        mGameOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        mDeviceId = PropellerSDKUtil.getUID(sActivity);
        // The OS version is reported as the API level, for example "level 19", not the release
        // name.
        mOSVersion = "level " + Build.VERSION.SDK_INT;
        mPlatform = Build.MODEL;
        mChallengeCount = 0;
        mSocialProviderManager = parseSocialProviderManager(auxData);

        // Cooldowns and analytics run before the Welnofen API is started. The API calls at the end
        // of construction run with the restored timers already in place.
        initCooldowns();
        initAnalytics(gameId, environment.analyticsId());
        initWelnofenAPI(gameId, gameSecret);
    }

    /**
     * Initializes the analytics and sends the "App run" event if sampled.
     * 
     * @param gameId The Propeller game ID.
     * @param analyticsId The Analytics ID.
     */
    private void initAnalytics(String gameId, String analyticsId) {
        // The analytics ID is created before analytics starts, so addSDKParams always finds a
        // stored value after initialization.
        initDefaultUserAnalyticsId(sActivity);
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "PropellerSDK Initialize starting Analytics");
        PropellerSDKAnalytics.init(gameId, analyticsId, "Android", mOSVersion,
                PropellerSDKUtil.SDK_VERSION, mPlatform);
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "PropellerSDK sending analytics");
        // The "App run" event is sent only for devices selected by the server's sample factor for
        // it.
        if (shouldSendAppRunAnalytics()) {
            sendAnalytics("App run", null, null);
        }
    }

    /**
     * Stores a new random user analytics ID only if no user analytics ID has been stored before,
     * so that an existing value is preserved.
     * 
     * @param context The current context.
     */
    private void initDefaultUserAnalyticsId(Context context) {
        SharedPreferences sharedPreferences =
                PropellerSDKStorage.getUserDetailsSharedPreferences(context);
        String analyticsId = null;

        if (sharedPreferences != null) {
            analyticsId = sharedPreferences.getString(
                    PropellerSDKUserDetail.ANALYTICS_ID.value(), null);
        }
        // An existing ID is never replaced. A new random UUID is written only when none is stored
        // or the stored one is empty.
        if (TextUtils.isEmpty(analyticsId)) {
            SharedPreferences.Editor sharedPreferencesEditor =
                    sharedPreferences.edit();
            sharedPreferencesEditor.putString(PropellerSDKUserDetail.ANALYTICS_ID.value(),
                    UUID.randomUUID().toString());
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Initializes the Welnofen API and requests the dynamic data.
     * 
     * @param gameId The Propeller game ID.
     * @param gameSecret The Propeller game secret.
     */
    private void initWelnofenAPI(String gameId, String gameSecret) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "PropellerSDK Initialize starting Welnofen API");
        WelnofenAPI.init(sActivity, gameId, gameSecret);
        WelnofenAPI.instance().requestDynamicData(sActivity);
    }

    /**
     * Initializes the cooldown timers used to track time-based action cooldowns.
     */
    private void initCooldowns() {
        initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO);
        initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA);
    }

    /**
     * Initializes the cooldown timer for the specified {@link PropellerSDKDynamicData} that specifies
     * how long the cooldown period lasts.  If the stored cooldown end date is still in the future,
     * the cooldown timer is started for the remaining period, limited to the dynamic data period.
     * 
     * @param context The current application or activity context.
     * @param dynamicData The {@link PropellerSDKDynamicData} that specifies the cooldown timer.
     */
    private void initCooldown(Context context, PropellerSDKDynamicData dynamicData) {
        long cooldownEndDate = PropellerSDKStorage.loadCooldownData(sActivity, dynamicData.key());
        long currentDate = System.currentTimeMillis();

        // A stored end date at or before now means the cooldown has expired, and no timer is
        // started. Otherwise the remaining time is capped at the current server-defined length.
        // Example: a dynamic value of 300 seconds, now = 1,000,000 ms and a stored end of
        // 2,000,000 ms give max = 1,300,000. The end is clamped to that, so the period is 300,000
        // ms.
        if (cooldownEndDate > currentDate) {
            // The dynamic data value is in seconds, hence the factor of 1000 to compare it with
            // millisecond times.
            long max = ((Long)dynamicData.value(context)) * 1000L + currentDate;
            long period;  // Cooldown time period.

            if (cooldownEndDate > max) {
                // Adjust as the maximum when the server value makes the cooldown period larger.
                cooldownEndDate = max;
            }
            period = cooldownEndDate - currentDate;
            PropellerSDKCooldownManager.instance().start(context, dynamicData.key(), period);
        }
    }

    /**
     * Sets up the Sandbox "test" environment and configuration.
     * Only one environment can be set at any given time.
     */
    public static void useSandbox() {
        // The first environment set wins. Later attempts, including the one after initialize
        // defaults to production, only log a warning.
        if (sEnvironment != null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to use a Sandbox configuration on " +
                    "an already defined " + sEnvironment.value() + " environment");
        }
        else {
            sEnvironment = PropellerSDKEnvironment.SANDBOX;
        }
    }

    /**
     * Sets up the Sandbox "test" environment and configuration.  Only one environment can be set
     * at any given time.
     * @deprecated, use <code>useSandbox()</code>
     */
    @Deprecated
    public static void useTestServers() {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "useTestServers() is deprecated, " +
                "please use useSandbox() instead");
        useSandbox();
    }

    /**
     * Sets up a debug configuration given the following servers, unless an environment is
     * already defined.
     *
     * @param onlineSdkUrl The Online SDK server URL.
     * @param welnofenApiUrl The Welnofen API server URL.
     * @param tournamentApiUrl The Tournament API server URL.
     * @param challengeApiUrl The Challenge API server URL.
     * @param cdnApiUrl The CDN API server URL.
     */
    public static void useDebugServers(String onlineSdkUrl, String welnofenApiUrl,
            String tournamentApiUrl, String challengeApiUrl, String cdnApiUrl) {
        if (sEnvironment != null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to use a Debug configuration on " +
                    "an already defined " + sEnvironment.value() + " environment");
        }
        else {
            // The debug environment reuses the sandbox analytics ID.
            PropellerSDKEnvironment.setDebugEnvironment(onlineSdkUrl, welnofenApiUrl,
                    tournamentApiUrl, challengeApiUrl, cdnApiUrl,
                    PropellerSDKEnvironment.SANDBOX.analyticsId());
            sEnvironment = PropellerSDKEnvironment.DEBUG;
        }
    }

    /**
     * Initializes the {@link PropellerSDK}.  Initialization verifies the game ID and secret and
     * creates the singleton instance.
     *
     * @param gameId The Propeller game ID.
     * @param gameSecret The Propeller game secret.
     */
    public static void initialize(String gameId, String gameSecret) {
        initialize(gameId, gameSecret, null);
    }

    /**
     * Initializes the {@link PropellerSDK}.
     *
     * @param gameId The Propeller game ID.
     * @param gameSecret The Propeller game secret.
     * @param gameHasLogin {@code true} if the game has support for Social Login, {@code false}
     * otherwise.
     * @param gameHasInvite {@code true} if the game has support for Social Invite, {@code false}
     * otherwise.
     * @param gameHasShare {@code true} if the game has support for Social Share, {@code false}
     * otherwise.
     * @see #initialize(String, String, String)
     */
    public static void initialize(String gameId, String gameSecret, boolean gameHasLogin,
            boolean gameHasInvite, boolean gameHasShare) {
        // A disabled capability becomes a JSON null entry, which parseSocialProviderManager skips.
        // Example: login and share enabled with invite disabled gives
        // {"social":[{"provider":"facebook","cap":["login",null,"share"]}]}.
        String[] socialCapabilities = {
                (gameHasLogin ? "\"login\"" :
                "null"),
                (gameHasInvite ? "\"invite\"" :
                "null"),
                (gameHasShare ? "\"share\"" :
                "null")
        };
        String auxData = "{" +
                "\"social\":[" +
                    "{\"provider\":\"facebook\",\"cap\":[" +
                    TextUtils.join(",", socialCapabilities) +
                    "]}" +
                "]" +
        "}";

        initialize(gameId, gameSecret, auxData);
    }

    /**
     * Initializes the {@link PropellerSDK}.
     *
     * @param gameId The Propeller game ID.
     * @param gameSecret The Propeller game secret.
     * @param auxData The auxiliary custom data or {@code null} if none.
     *
     * <p />The auxiliary data must be a JSON encoded string with the following basic format.</p>
     *
     * <pre>
     * {
     *     "social": [{"provider" : "facebook", "cap" : ["login","invite","share"]}]
     * }
     * </pre>
     */
    public static void initialize(String gameId, String gameSecret, String auxData) {
        // Initialization happens once per process. Later calls, including ones with different IDs
        // or aux data, only log a warning.
        if (instance() != null) {
            // Once instantiated, never perform any other operations.
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to re-initialize the Propeller SDK");
        }
        else {
            Assert.assertTrue("The game ID is undefined or the format is invalid",
                    isValidGameId(gameId));
            Assert.assertTrue("The game secret is undefined or the format is invalid",
                    isValidGameSecret(gameSecret));
            // setActivity, through onCreate, must run first. The constructor reads dynamic data
            // and the device ID through sActivity.
            Assert.assertNotNull("Must call setActivity() first", sActivity);

            // If neither useSandbox nor a debug configuration was chosen, production is fixed
            // here. Because the environment can be set only once, useSandbox after initialize has
            // no effect.
            if (sEnvironment == null) {
                sEnvironment = PropellerSDKEnvironment.PRODUCTION;
            }

            // The instance is assigned before requestUserInfo because that call checks sInstance.
            // A token set before initialization is sent from here.
            sInstance = new PropellerSDK(gameId, gameSecret, sEnvironment, auxData);
            
            // Requests the user info if a notification token is already set.
            requestUserInfo();
        }
    }
    
    /**
     * The {@link PropellerSDK} singleton instance.
     */
    public static PropellerSDK instance() {
        return sInstance;
    }

    /**
     * Returns whether or not a {@link PropellerSDKActivity} is currently set.
     * 
     * @return {@code true} if a {@link PropellerSDKActivity} is set, {@code false} otherwise.
     */
    public static boolean hasLaunched() {
        return sPropellerSDKActivity != null;
    }

    /**
     * Returns whether or not the game ID is valid.  This simply validates the format of the game
     * ID.
     *
     * @param gameId The Propeller game ID.
     * @return {@code true} if the game ID is valid, {@code false} otherwise.
     */
    private static boolean isValidGameId(String gameId) {
        return !TextUtils.isEmpty(gameId);
    }

    /**
     * Returns whether or not the game secret is valid.  This simply validates the format of the
     * game secret.
     *
     * @param gameSecret The Propeller game secret.
     * @return {@code true} if the game secret is valid, {@code false} otherwise.
     */
    private static boolean isValidGameSecret(String gameSecret) {
        return !TextUtils.isEmpty(gameSecret);
    }

    /**
     * Returns whether or not the game orientation is valid.  This simply validates the format of
     * the game orientation.
     *
     * @param gameOrientation The Propeller game orientation.
     * @return {@code true} if the game orientation is valid, {@code false} otherwise.
     */
    private static boolean isValidGameOrientation(String gameOrientation) {
        return PropellerSDKOrientation.findByValue(gameOrientation) != null;
    }

    /**
     * Returns whether or not the given URL string is valid.  This simply validates the format of
     * the URL using a provided {@link URI}.
     * 
     * @param url The URL to test.
     * @return {@code true} if the URL is valid, {@code false} otherwise.
     */
    private static boolean isValidUrl(String url) {
        boolean isValidUrl = false;
        
        // new URI also accepts relative references. This check therefore only rejects empty
        // strings and syntax errors, and does not require a scheme or host.
        if (!TextUtils.isEmpty(url)) {
            try {
                new URI(url);
                
                isValidUrl = true;
            }
            catch (URISyntaxException ex) {
                // Do nothing, invalid.
            }
        }
        
        return isValidUrl;
    }

    /**
     * Returns whether or not the tournament ID is valid.  This simply validates the format of the
     * tournament ID.
     *
     * @param tournamentId The tournament ID.
     * @return {@code true} if the tournament ID is valid, {@code false} otherwise.
     */
    private static boolean isValidTournamentId(String tournamentId) {
        return !TextUtils.isEmpty(tournamentId);
    }

    /**
     * Returns whether or not the match ID is valid.  This simply validates the format of the match
     * ID.
     *
     * @param matchId The match ID.
     * @return {@code true} if the match ID is valid, {@code false} otherwise.
     */
    private static boolean isValidMatchId(String matchId) {
        return !TextUtils.isEmpty(matchId);
    }

    /**
     * Returns whether or not the score is valid.
     *
     * @param score The score.
     * @return {@code true} if the score is valid, {@code false} otherwise.
     */
    private static boolean isValidScore(Long score) {
        return score != null;
    }

    /**
     * Returns whether or not the match result is valid.
     *
     * @param matchResult The match result.
     * @return {@code true} if the match result is valid, {@code false} otherwise.
     */
    private static boolean isValidMatchResult(Bundle matchResult) {
        // getLong returns a primitive, so the score check adds nothing beyond containsKey.
        // Presence of the score rests on the key alone.
        return matchResult != null &&
                matchResult.containsKey(PropellerSDKParam.TOURNAMENT_ID.value()) &&
                matchResult.containsKey(PropellerSDKParam.MATCH_ID.value()) &&
                matchResult.containsKey(PropellerSDKParam.SCORE.value()) &&
                isValidTournamentId(matchResult.getString(PropellerSDKParam.TOURNAMENT_ID.value())) &&
                isValidMatchId(matchResult.getString(PropellerSDKParam.MATCH_ID.value())) &&
                isValidScore(matchResult.getLong(PropellerSDKParam.SCORE.value()));
    }
    
    /**
     * Sets the activity with the specified parameter.  If the parameter is {@code null}, an
     * {@link AssertionError} is thrown.
     *
     * @param activity The {@link Activity} to set.
     */
    private static void setActivity(Activity activity) {
        Assert.assertNotNull("The Activity set for the SDK is null", activity);
        
        sActivity = activity;
    }

    /**
     * Sets the currently active {@link PropellerSDKActivity} with the specified parameter.  This is
     * used internally to reference the active {@link PropellerSDKActivity} and send events.
     *
     * @param propellerSDKActivity The currently active {@link PropellerSDKActivity}.
     */
    static void setPropellerSDKActivity(PropellerSDKActivity propellerSDKActivity) {
        sPropellerSDKActivity = propellerSDKActivity;
    }

    /**
     * Sets the social login data.  This is constructed as a JSON encoded data string.  The data
     * submitted must include the provider and the user's email.
     *
     * @param data The JSON encoded login data.
     * @return {@code true} if successfully set, {@code false} otherwise.
     */
    boolean setSocialLoginData(String data) {
        boolean success = false;
        
        if (sActivity != null) {
            // The login data is stored only when it parses and includes both provider and email.
            // Without sActivity nothing is stored.
            if (parseSocialLoginData(data) != null) {
                PropellerSDKStorage.storeSocialLoginData(sActivity, data);
                // Storing an empty bundle clears the stored user details. It also resets the
                // challenge count through updateUserDetails.
                updateUserDetails(new Bundle());  // Force removal of user details.
                success = true;
            }
        }
        
        return success;
    }

    /**
     * Sets the number of unresolved challenges in all open tournaments.
     *
     * @param count The number of unresolved challenges.
     */
    void setChallengeCounts(int count) {
        mChallengeCount = count;
    }

    /**
     * Sets the game's orientation.
     *
     * @param orientation The game's orientation.
     */
    public void setOrientation(String orientation) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "setOrientation to " + orientation);
        // An unknown orientation throws AssertionError and leaves the previous orientation in
        // place.
        Assert.assertTrue("The gameOrientation format is invalid",
                isValidGameOrientation(orientation));
        mGameOrientation = PropellerSDKOrientation.findByValue(orientation);
    }

    /**
     * Sets the notification token to use with API requests.
     *
     * @param notificationToken The notification token.
     */
    public static void setNotificationToken(String notificationToken) {
        sNotificationToken = notificationToken;
        // A token set before onCreate is only stored. It is sent later from initialize.
        if (sActivity != null) {
            requestUserInfo();
        }
    }

    /**
     * Returns the number of unresolved challenges in all open tournaments.
     *
     * @return The number of unresolved challenges.
     */
    public int getChallengeCounts() {
        return mChallengeCount;
    }

    /**
     * Returns the first stored tournament that is currently running, with its start and end
     * dates in seconds.
     *
     * @return A {@link Bundle} instance containing the tournament information or {@code null} if
     * none.
     */
    public Bundle getTournamentInfo() {
        long currentDate;
        String data;
        String startDateKey = "startDate";
        String endDateKey = "endDate";

        data = PropellerSDKStorage.loadTournamentInfoData(sActivity);
        if (data != null) {
            List<Object> resultList = null;
            
            try {
                // Unparseable stored data yields null, the same as having no tournament info at
                // all.
                resultList = JSONHelper.toList(new JSONArray(data), true);
            }
            catch (JSONException ex) {
                // Unable to parse the JSON string, return null, and report issue.
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Problem parsing tournament info");
                return null;
            }
            
            currentDate = System.currentTimeMillis();
            for (Object result : resultList) {
                Bundle resultItem = (Bundle)result;
                long startDate = resultItem.getLong(startDateKey, 0);
                long endDate = resultItem.getLong(endDateKey, 0);
                
                // Missing dates default to 0. An entry with no end date then fails currentDate <=
                // endDate and is skipped. The first running entry in stored order is returned.
                if (currentDate >= startDate && currentDate <= endDate && startDate <= endDate) {
                    // Stored dates are in milliseconds and are returned in seconds. Example: a
                    // stored 90000 is returned as 90.
                    resultItem.putLong(startDateKey, startDate / 1000);
                    resultItem.putLong(endDateKey, endDate / 1000);
                    return resultItem;
                }
            }
        }
        
        return null;
    }

    /**
     * Launches the {@link PropellerSDKActivity} using the specified SDK action, parameters,
     * and {@link PropellerSDKListener}.  The SDK action is used to inform the SDK of the game's
     * state at launch; e.g. launching the game after a match occurs.
     *
     * @param action A {@link PropellerSDKAction} to specify the state of the game at launch.
     * @param params A {@link Bundle} instance holding context specific parameter data or {@code
     * null} if none.
     * @param listener A {@link PropellerSDKListener} to start listening to any resulting launch events.
     * @return {@code true} if successfully started, {@code false} otherwise.
     */
    public boolean launch(PropellerSDKAction action, Bundle params, PropellerSDKListener listener) {
        boolean success = false;
        String packageName;
        Intent intent;
        
        if (action != null) {
            if (params == null) {
                params = new Bundle();
            }
            // The listener is replaced only when an action is given. A null action returns false
            // and leaves the previous listener and state untouched.
            mListener = listener;  // Start listening to any launch events.
            addSDKParams(action, params);
            packageName = sActivity.getApplicationContext().getPackageName();
            intent = new Intent(sActivity, PropellerSDKActivity.class);
            // Every extra key is prefixed with the application's package name.
            // PropellerSDKActivity and onResume must build the same keys.
            intent.putExtra(packageName + ".intent_extra_psdk_url",
                    Uri.parse((String) PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity)));
            intent.putExtra(packageName + ".intent_extra_psdk_params", params);
            intent.putExtra(packageName + ".intent_extra_psdk_launch_action", action.ordinal());
            // An unset orientation falls back to CURRENT_AUTO, the same default the constructor
            // assigns.
            intent.putExtra(packageName + ".intent_extra_psdk_orientation", (mGameOrientation == null ?
                    PropellerSDKOrientation.CURRENT_AUTO.value() : mGameOrientation.value()));
            intent.putExtra(packageName + ".intent_extra_psdk_volume_control_stream", sActivity.getVolumeControlStream());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // This request code is the one onActivityResult checks before accepting a result.
            sActivity.startActivityForResult(intent, 123456);
            // Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses both the open and the
            // switch animation.
            sActivity.overridePendingTransition(0, 0);  // Remove any activity switch animation.
            
            if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
                PropellerSDKUtil.dumpMemoryInfo(true);
            }
            success = true;
        }
        
        return success;
    }

    /**
     * Launches the {@link PropellerSDKActivity} using the specified {@link PropellerSDKListener}.
     * The state of the game defaults to {@code LAUNCH} or {@code RESULT} if the last match result
     * is available.
     *
     * @param listener A {@link PropellerSDKListener} to start listening to any resulting launch events.
     * @return {@code true} if successfully started, {@code false} otherwise.
     */
    public boolean launch(PropellerSDKListener listener) {
        Bundle lastMatchResult = PropellerSDKStorage.loadLastMatchResultData(sActivity);

        // A valid stored match result is relaunched as RESULT each time. It is replaced on every
        // launchWithMatchResult and cleared there when an invalid result is passed.
        if (lastMatchResult != null && isValidMatchResult(lastMatchResult)) {
            return launchWithMatchResult(lastMatchResult, listener);
        }

        // Fall back on launching to the default location.
        if (shouldSendLaunchAnalytics()) {
            sendAnalytics("Launch", null, null);
        }

        return launch(PropellerSDKAction.LAUNCH, null, listener);
    }

    /**
     * Launches the {@link PropellerSDKActivity} using the specified tournament ID and {@link PropellerSDKListener}.
     * The state of the game is defined to be {@code TOURNAMENT}.
     *
     * @param tournamentId The tournament ID.
     * @param listener A {@link PropellerSDKListener} to start listening to any resulting launch events.
     * @return {@code true} if successfully started, {@code false} otherwise.
     */
    @Deprecated
    public boolean launchWithTournament(String tournamentId, PropellerSDKListener listener) {
        Bundle params;
        
        if (!isValidTournamentId(tournamentId)) {
            return launch(listener);
        }

        if (shouldSendLaunchAnalytics()) {
            sendAnalytics("Launch with tournament", tournamentId, null);
        }

        params = new Bundle();
        params.putString(PropellerSDKParam.TOURNAMENT_ID.value(), tournamentId);
        
        return launch(PropellerSDKAction.TOURNAMENT, params, listener);
    }

    /**
     * Launches the {@link PropellerSDKActivity} using the specified match result and {@link PropellerSDKListener}.
     * The state of the game is defined to be {@code RESULT}.
     *
     * @param matchResult A {@link Bundle} instance holding the match result.
     * @param listener A {@link PropellerSDKListener} to start listening to any resulting launch events.
     * @return {@code true} if successfully started, {@code false} otherwise.
     */
    public boolean launchWithMatchResult(Bundle matchResult, PropellerSDKListener listener) {
        String tournamentId;
        String matchId;

        if (!isValidMatchResult(matchResult)) {
            // Reset any saved "last" match result.
            PropellerSDKStorage.storeLastMatchResultData(sActivity, null);
            
            return launch(listener);
        }

        tournamentId = matchResult.getString(PropellerSDKParam.TOURNAMENT_ID.value());
        matchId = matchResult.getString(PropellerSDKParam.MATCH_ID.value());

        if (shouldSendLaunchAnalytics()) {
            sendAnalytics("Launch with result", tournamentId, matchId);
        }

        // Save the last known match result in case the SDK launches next time without the match
        // result.
        PropellerSDKStorage.storeLastMatchResultData(sActivity, matchResult);

        return launch(PropellerSDKAction.RESULT, matchResult, listener);
    }

    /**
     * Adds the SDK parameters to the specified {@link Bundle} instance that will become part of the
     * start {@link Intent} for a {@link PropellerSDKActivity}.
     *
     * @param action A {@link PropellerSDKAction} specifying the SDK's action.
     * @param params A {@link Bundle} holding the SDK parameters for the specified SDK action.
     */
    private void addSDKParams(PropellerSDKAction action, Bundle params) {
        // All values are passed as strings, including the numeric screen size and density, for
        // example "1080", "1920" and "3.0".
        params.putString(PropellerSDKParam.LAUNCHER_VERSION.value(), PropellerSDKUtil.SDK_VERSION);
        params.putString(PropellerSDKParam.BUILD_NUMBER.value(), PropellerSDKUtil.SDK_BUILD_NUMBER);
        params.putString(PropellerSDKParam.SDK_ACTION.value(), action.value());
        params.putString(PropellerSDKParam.GAME_ID.value(), mGameId);
        params.putString(PropellerSDKParam.GAME_SECRET.value(), mGameSecret);
        params.putString(PropellerSDKParam.DEVICE_ID.value(), mDeviceId);
        params.putString(PropellerSDKParam.OS_TYPE.value(), "Android");
        params.putString(PropellerSDKParam.OS_VERSION.value(), mOSVersion);
        params.putString(PropellerSDKParam.PLATFORM_VERSION.value(), mPlatform);
        // The notification provider and token are sent only once a token has been set through
        // setNotificationToken.
        if (sNotificationToken != null) {
            params.putString(PropellerSDKParam.NOTIFICATION_PROVIDER.value(), "gcms");
            params.putString(PropellerSDKParam.NOTIFICATION_TOKEN.value(), sNotificationToken);
        }
        // Both notification values must be non-empty to be forwarded. They are URL-encoded with
        // UTF-8 and cleared after this one launch, even when encoding fails. A later launch
        // therefore never repeats them.
        if (!TextUtils.isEmpty(sNotificationWelnofenId) && !TextUtils.isEmpty(sNotificationWelnofenData)) {
            try {
                String notificationId = URLEncoder.encode(sNotificationWelnofenId, "UTF-8");
                String notificationData = URLEncoder.encode(sNotificationWelnofenData, "UTF-8");

                params.putString(PropellerSDKParam.NOTIFICATION_ID.value(), notificationId);
                params.putString(PropellerSDKParam.NOTIFICATION_DATA.value(), notificationData);
            }
            catch (UnsupportedEncodingException ex) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Problem adding the notification payload parameters");
            }
            sNotificationWelnofenId = null;
            sNotificationWelnofenData = null;
        }

        Resources resources = sActivity.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        params.putString(PropellerSDKParam.SCREEN_DIMENSION_1.value(),
                Integer.toString(displayMetrics.widthPixels));
        params.putString(PropellerSDKParam.SCREEN_DIMENSION_2.value(),
                Integer.toString(displayMetrics.heightPixels));
        params.putString(PropellerSDKParam.SCREEN_DENSITY.value(),
                Float.toString(displayMetrics.density));

        // The development flag is added only in the default debug mode. Otherwise the key is
        // absent rather than "0".
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            params.putString(PropellerSDKParam.DEVELOPMENT.value(), "1");
        }

        // Tells the SDK whether or not the game supports the social login.
        params.putString(PropellerSDKParam.HOST_LOGIN.value(),
                mSocialProviderManager.hasCapabilities(
                        new String[]{PropellerSDKSocialAction.LOGIN.value()}) ? "1" : "0");
        
        // Tells the SDK whether or not the user exists.
        String userStartDate = null;

        SharedPreferences sharedPreferences = PropellerSDKStorage.getUserDetailsSharedPreferences(sActivity);
        if (sharedPreferences != null) {
            userStartDate = sharedPreferences.getString(PropellerSDKUserDetail.START_DATE.value(), null);
        }
        // "1" means a user start date is stored locally, so a user is already known. An empty or
        // missing start date sends "0".
        params.putString(PropellerSDKParam.USER_PRESENT.value(), TextUtils.isEmpty(userStartDate) ?
                "0" : "1");

        // Pass the analytics ID parameter.
        String analyticsId = sharedPreferences.getString(
                PropellerSDKUserDetail.ANALYTICS_ID.value(), null);
        params.putString(PropellerSDKParam.ANALYTICS_ID.value(), analyticsId);
    }

    /**
     * Synchronizes with server data collection for the challenge counts.
     */
    public void syncChallengeCounts() {
        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            List<String> apiIdList = new ArrayList<String>();
            
            apiIdList.add("0");  // Retrieve across "all" tournaments.
            // When no request is submitted, the current count is broadcast at once. Without a
            // network connection nothing is broadcast.
            if (!requestChallengeCounts(apiIdList)) {
                broadcastChallengeCount();  // No requests were made, so simply broadcast the current count.
            }
        }
    }

    /**
     * Synchronizes with server data collection for the tournament info.
     */
    public void syncTournamentInfo() {
        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            // The stored info is rebroadcast when no request is submitted. A submitted request
            // broadcasts from its callback instead.
            if (!requestTournamentInfo()) {
                broadcastTournamentInfo(getTournamentInfo());  // No requests were made, so simply broadcast the current info.
            }
        }
    }

    /**
     * Returns {@code true} if the specified social action result has failed, {@code false} otherwise.
     *
     * @param result The social action's activity result.
     * @return {@code true} if the specified social action result has failed, {@code false} otherwise.
     */
    private boolean hasSocialActionFailed(String result) {
        boolean failed = false;
        
        // A null or empty result counts as success. Any result that does not parse counts as
        // failure. So does any result with a "failed" key, whatever its value.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject resultJSON = new JSONObject(result);
                
                failed = resultJSON.has("failed");
            }
            catch (JSONException ex) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Problem validating social action failure: " + result);
                failed = true;
            }
        }
        
        return failed;
    }

    /**
     * Handles the social login completion by informing the active {@link PropellerSDKActivity}
     * of the social login result.  A result that is not a failure is stored as the social login
     * data.
     *
     * @param result The JSON encoded social login data, or a JSON string with a "failed" key to
     * indicate an action failure.
     * @return {@code true} if successfully completed, {@code false} otherwise.
     */
    public boolean sdkSocialLoginCompleted(String result) {
        boolean completed = true;

        if (hasSocialActionFailed(result)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login failed: " + result);
            completed = false;
        }
        else if (!setSocialLoginData(result)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store the social login data: " + result);
            completed = false;
        }

        if (sPropellerSDKActivity != null) {
            // When a PropellerSDKActivity is active, its answer becomes the return value and
            // replaces the local outcome.
            completed = sPropellerSDKActivity.sdkSocialLoginCompleted(completed);
        }

        return completed;
    }

    /**
     * Handles the social invite completion by informing the active {@link PropellerSDKActivity}.
     *
     * @return {@code true} if successfully completed, {@code false} otherwise.
     */
    public boolean sdkSocialInviteCompleted() {
        return sPropellerSDKActivity == null ? false : sPropellerSDKActivity.sdkSocialInviteCompleted();
    }

    /**
     * Handles the social share completion by informing the active {@link PropellerSDKActivity}.
     *
     * @return {@code true} if successfully completed, {@code false} otherwise.
     */
    public boolean sdkSocialShareCompleted() {
        return sPropellerSDKActivity == null ? false : sPropellerSDKActivity.sdkSocialShareCompleted();
    }
    
    /**
     * Invoked from the game's {@link Activity} when it is created.
     * 
     * @param activity The {@link Activity} that was created.
     */
    public static void onCreate(Activity activity) {
        // Every lifecycle entry point stores the activity it receives, so sActivity tracks the
        // most recent one. A null activity throws AssertionError.
        setActivity(activity);
        PropellerSDKUtil.clearNotifications(activity);
        PropellerSDKUtil.logSDKVersion(activity);  // Display the SDK version in the log.
        PropellerSDKStorage.storeApplicationData(activity);
    }

    /**
     * Invoked from an {@link Activity} when its {@link Activity#onActivityResult(int, int, Intent)}
     * is called.  The result {@link Intent} is kept until {@link #onResume(Activity)} handles it.
     * If the {@link #instance()} is {@code null}, no action is performed.
     * 
     * @param activity The {@link Activity} that launched the {@link PropellerSDKActivity}.
     * @param requestCode The original request code used to launch the {@link PropellerSDKActivity}.
     * @param resultCode The final result code indicating the activity's completion result.
     * @param data The {@link PropellerSDKActivity}'s result data.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        setActivity(activity);
        PropellerSDK instance = PropellerSDK.instance();
        
        if (instance != null) {
            // The request code must match the one launch passes to startActivityForResult. A
            // cancelled result is ignored without notifying the listener. Any other result code
            // without an Intent is reported as a failure.
            if (requestCode == 123456 && resultCode != Activity.RESULT_CANCELED) {
                if (data == null) {
                    instance.reportSdkFailed(activity, "Missing or undefined expected Intent");
                }
                else {
                    // The result is only kept here. It is handled in onResume, when the game
                    // activity is in the foreground again. Only the latest result is kept; a
                    // second one before onResume replaces the first.
                    instance.mResultData = data;
                }
            }
        }
    }

    /**
     * Invoked directly from the {@link android.app.Activity#onResume()} method.  The {@link Intent}
     * result data is used to extract the {@link PropellerSDKResult} object.  If the {@link
     * PropellerSDK} instance is {@code null} or there is no result {@link Intent}, no action is
     * performed.
     * 
     * @param activity The {@link Activity} that launched the {@link PropellerSDKActivity}.
     */
    public static void onResume(Activity activity) {
        setActivity(activity);
        PropellerSDK instance = PropellerSDK.instance();
        
        if (instance != null) {
            if (instance.mResultData != null) {
                Intent resultData = instance.mResultData;
                // The field is cleared before the result is handled. A nested or repeated onResume
                // therefore cannot process the same result twice.
                instance.mResultData = null;
                
                // Extract the result object and take action.
                final String packageName = activity.getApplicationContext().getPackageName();
                final String key = packageName + ".intent_extra_psdk_result";
                final PropellerSDKResult result = resultData.getParcelableExtra(key);
                
                if (result == null) {
                    instance.reportSdkFailed(activity, "Missing or undefined Intent extra " + key);
                }
                else {
                    final PropellerSDKResult.State resultState = result.getState(); 
                    
                    if (resultState == null) {
                        instance.reportSdkFailed(activity, "Result state is not set");
                    }
                    else {
                        // Only SUCCESS and FAILED trigger listener callbacks. Any other state is
                        // ignored without reporting a failure.
                        switch (resultState) {
                        case SUCCESS:
                            instance.handleActivityResultSuccess(activity, result);
                            break;
                        case FAILED:
                            instance.handleActivityResultFailed(activity, result);
                            break;
                        default:
                            break;
                        }
                        
                        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
                            PropellerSDKUtil.dumpMemoryInfo(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles any Google Cloud Messaging notification data.  If a notification is not a
     * recognizable Propeller notification, is malformed, or cannot be posted, {@code false} is
     * returned.  If successful, {@code true} is returned.
     *
     * @param context The application's context from the {@link android.content.BroadcastReceiver}.
     * @param intent An {@link Intent} instance as passed to the {@link android.content.BroadcastReceiver}.
     * @param launchIntent An {@link Intent} instance for any notification-generated activity launch
     * or {@code null} if none.
     * @return {@code true} if the notification can be handled as a Propeller notification, {@code
     * false} otherwise.
     */
    public static boolean handleGCMNotification(final Context context, Intent intent, Intent launchIntent) {
        boolean success = false;

        if (validateNotification(context, intent)) {
            final String welnofenId = intent.getStringExtra("welnofenId");
            final String welnofenData = intent.getStringExtra("welnofenData");

            // These are stored before the message is parsed. They stay set even when parsing or
            // posting fails below. addSDKParams forwards them on the next launch and then clears
            // them.
            sNotificationWelnofenId = welnofenId;
            sNotificationWelnofenData = welnofenData;

            final String messageData = intent.getStringExtra(NOTIFICATION_KEY_MESSAGE);

            if (TextUtils.isEmpty(messageData)) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "GCM notification message content is missing or invalid");
            }
            else {
                JSONObject json;

                try {
                    json = new JSONObject(messageData);
                }
                catch (JSONException jsonException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem parsing the GCM notification message");
                    // A malformed message or malformed custom data returns false at once and posts
                    // nothing. The Welnofen ID and data have already been stored by this point.
                    return false;
                }

                String ticker = null;
                String title = null;
                String text = json.optString("alert", null);
                int number = json.optInt("badge", 0);
                String customData = intent.getStringExtra(NOTIFICATION_KEY_CUSTOM_DATA);

                if (!TextUtils.isEmpty(customData)) {
                    JSONObject jsonCustom;

                    try {
                        jsonCustom = new JSONObject(customData);
                    }
                    catch (JSONException jsonException) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem parsing the GCM notification custom data");
                        return false;
                    }

                    ticker = jsonCustom.optString(NOTIFICATION_KEY_TICKER, ticker);
                    title = jsonCustom.optString(NOTIFICATION_KEY_TITLE, title);
                }

                // If the custom data has no ticker, the alert text is used. If it has no title,
                // the application label is used. optString is given null as the fallback, so a
                // missing key leaves the value null for these checks.
                if (ticker == null) {
                    ticker = text;
                }

                if (title == null) {
                    title = PropellerSDKUtil.getApplicationLabel(context);
                }

                if (launchIntent != null) {
                    String packageName = context.getPackageName();
                    launchIntent.putExtra(packageName + INTENT_EXTRA_PSDK_WELNOFEN_ID, welnofenId);
                    if (!TextUtils.isEmpty(welnofenData))
                        launchIntent.putExtra(packageName + INTENT_EXTRA_PSDK_WELNOFEN_DATA, welnofenData);

                    // The launch intent is started from a notification rather than from an
                    // Activity, so the platform requires FLAG_ACTIVITY_NEW_TASK.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                success = PropellerSDKUtil.postNotification(context,
                        launchIntent,
                        PropellerSDKUtil.getNotificationSmallIconResId(context),
                        ticker,
                        PropellerSDKUtil.getNotificationLargeIconBitmap(context),
                        title,
                        text,
                        number);

                if (!success) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem posting the GCM notification message");
                }
            }
        }

        return success;
    }

    /**
     * Handles any local notification data.
     *
     * @param context The application's context from the {@link android.content.BroadcastReceiver}.
     * @param intent An {@link Intent} instance as passed to the {@link android.content.BroadcastReceiver}.
     * @param launchIntent An {@link Intent} instance for any notification-generated activity launch
     * or {@code null} if none.
     * @return {@code true} if handled as a Propeller notification, {@code false} otherwise.
     */
    public static boolean handleLocalNotification(final Context context, Intent intent, Intent launchIntent) {
        boolean success = false;

        if (validateNotification(context, intent)) {
            success = PropellerSDKUtil.postNotification(context,
                    launchIntent,
                    PropellerSDKUtil.getNotificationSmallIconResId(context),
                    intent.getStringExtra(NOTIFICATION_KEY_TICKER),
                    PropellerSDKUtil.getNotificationLargeIconBitmap(context),
                    intent.getStringExtra(NOTIFICATION_KEY_TITLE),
                    intent.getStringExtra(NOTIFICATION_KEY_TEXT),
                    intent.getIntExtra(NOTIFICATION_KEY_NUMBER, 0));
            if (!success) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem posting the local notification");
            }
        }

        return success;
    }

    /**
     * Handles any data bundled with a notification: the Welnofen ID and data that {@link
     * #handleGCMNotification(Context, Intent, Intent)} put on the launch intent are kept for the
     * next launch's parameters.
     *
     * @param data A {@link Bundle} of notification data.
     * @param newLaunch {@code true} if this represents the notification data that launched the
     * activity, {@code false} otherwise.
     * @return {@code true} if the data holds a Welnofen notification, {@code false} otherwise.
     */
    public static boolean handleNotification(Bundle data, boolean newLaunch) {
        String welnofenId = null;

        if (data != null) {
            for (String key : data.keySet()) {
                if (key.endsWith(INTENT_EXTRA_PSDK_WELNOFEN_ID)) {
                    welnofenId = data.getString(key);
                    sNotificationWelnofenId = welnofenId;
                }
                else if (key.endsWith(INTENT_EXTRA_PSDK_WELNOFEN_DATA)) {
                    sNotificationWelnofenData = data.getString(key);
                }
            }
        }
        return welnofenId != null;
    }

    /**
     * Returns whether the specified notification is a valid Propeller notification that should be
     * posted, which is only the case while the application is not running.
     *
     * @param context The application's context.
     * @param intent The notification {@link Intent}.
     * @return {@code true} if the notification should be posted, {@code false} otherwise.
     */
    static boolean validateNotification(Context context, Intent intent) {
        boolean success = false;

        if (context != null && intent != null) {
            // The welnofenId extra must equal this exact literal. Any other value, or a missing
            // one, rejects the notification with a warning.
            String welnofenId = intent.getStringExtra("welnofenId");
            if (welnofenId == null) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Notification ID is missing");
            }
            else if (!welnofenId.equals("faddface")) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Notification ID is invalid");
            }
            else if (PropellerSDKUtil.isApplicationRunning(context, true)) {
                if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Notification: " + intent.getExtras().toString());
                }
            }
            else {
                success = true;
            }
        }

        return success;
    }

    /**
     * Parses the JSON encoded auxiliary data to produce the social provider configuration.
     * 
     * @param data The auxiliary custom data or {@code null} if none.
     *
     * <p />The auxiliary data must be a JSON encoded string with the following basic format.</p>
     *
     * <pre>
     * {
     *     "social": [{"provider" : "facebook", "cap" : ["login","invite","share"]}]
     * }
     * </pre>
     * 
     * @return The {@link PropellerSDKSocialProviderManager} holding the parsed providers, empty if
     * none or invalid.
     */
    private static PropellerSDKSocialProviderManager parseSocialProviderManager(String data) {
        PropellerSDKSocialProviderManager socialProviderManager = new PropellerSDKSocialProviderManager();
        
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataJSON = new JSONObject(data);
                
                if (!dataJSON.isNull("social")) {
                    JSONArray providerArrayJSON = dataJSON.getJSONArray("social");
                    
                    for (int i = 0, count = providerArrayJSON.length(); i < count; ++i) {
                        JSONObject providerJSON = providerArrayJSON.getJSONObject(i);
                        // A missing or null provider is passed on as null. A missing or null cap
                        // list gives an empty capability set.
                        String provider = providerJSON.isNull("provider") ? null : providerJSON.getString("provider");
                        JSONArray capabilityArrayJSON = providerJSON.isNull("cap") ? new JSONArray() :
                            providerJSON.getJSONArray("cap");
                        Set<String> capabilities = new HashSet<String>();
                        
                        for (int j = 0, jcount = capabilityArrayJSON.length(); j < jcount; ++j) {
                            String capability = capabilityArrayJSON.isNull(j) ? null : capabilityArrayJSON.getString(j);

                            // JSON null entries in the cap list are skipped. The Set removes
                            // duplicate capabilities.
                            if (capability != null) {
                                capabilities.add(capability);
                            }
                        }
                        socialProviderManager.add(provider, capabilities);
                    }
                }
            }
            catch (JSONException ex) {
                // On a parse error, providers added before the error are kept. Only the rest are
                // lost.
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Problem parsing social provider data");
            }
        }
        
        return socialProviderManager;
    }

    /**
     * Parses the JSON encoded social login data for validation and internal use.
     *
     * @param data JSON encoded social login data wrapped in a String.
     * @return {@link JSONObject} evaluated social login data, or {@code null} if invalid.
     */
    static JSONObject parseSocialLoginData(String data) {
        JSONObject loginData = null;
        
        if (TextUtils.isEmpty(data)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is undefined");
        }
        else {
            try {
                String[] keys = {"provider", "email"};
    
                loginData = new JSONObject(data);
                
                // Make sure the required provider and email are present.
                for (String key : keys) {
                    // isNull is true for a missing key and for an explicit JSON null, so both
                    // count as absent.
                    if (loginData.isNull(key)) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected required parameter " + key);
                        
                        loginData = null;
                        break;
                    }
                }
            }
            catch (JSONException ex) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem validating the social login data");
                loginData = null;
            }
        }
        
        return loginData;
    }

    /**
     * The internal interface to update the user details in the local storage with the
     * provided values.  A numeric start date is converted to the date-time format.  If the bundle
     * is empty, the challenge count is reset.
     * 
     * @param userDetails The updated user details.
     * @return {@code true} if successfully updated, {@code false} otherwise.
     */
    boolean updateUserDetails(Bundle userDetails) {
        boolean success = false;
        
        if (userDetails != null) {
            String startDate = userDetails.getString(PropellerSDKUserDetail.START_DATE.value());  // Convert the start date.
            
            // Only an all-digit string is treated as a millisecond timestamp, so a sign or decimal
            // point leaves the value unchanged. A value too large for a long is logged and left as
            // it was.
            if (!TextUtils.isEmpty(startDate) && TextUtils.isDigitsOnly(startDate)) {
                try {
                    long startTimestamp = Long.parseLong(startDate);
                    
                    // The formatter uses the device's default time zone, so the stored text is
                    // local time.
                    userDetails.putString(PropellerSDKUserDetail.START_DATE.value(),
                            DATETIME_FORMAT.format(new Date(startTimestamp)));
                }
                catch (NumberFormatException ex) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Problem parsing the user start date user detail");
                }
            }
            
            // The empty check comes after the date conversion. An empty bundle always means the
            // user details are being removed.
            if (userDetails.isEmpty()) {
                mChallengeCount = 0;  // Force the value's reset whenever the user details are removed.
            }
            
            success = PropellerSDKStorage.storeUserDetails(sActivity, userDetails);
        }
        
        return success;
    }

    /**
     * The internal interface to invoke social login.
     *
     * @param context The context for any user interface message display.
     * @param allowCache {@code true} if cached data may be used, {@code false} otherwise.
     * @return {@code true} if social login is supported and started, {@code false} otherwise.
     */
    boolean socialLogin(Context context, boolean allowCache) {
        // Both must hold: the capability was declared in the aux data, and a listener exists and
        // accepts the request.
        return mSocialProviderManager.hasCapabilities(new String[]{PropellerSDKSocialAction.LOGIN.value()}) &&
                (mListener == null ? false : mListener.sdkSocialLogin(context, allowCache));
    }
    
    /**
     * The internal interface to invoke social invite and supply the customized message for the
     * invited user.
     *
     * @param context The context for any user interface token display.
     * @param subject The invite title text.
     * @param longMessage The invite message text for social providers that support long text.
     * @param shortMessage The invite message text for social providers that require short text.
     * @param linkUrl The appropriate link URL.
     * @return {@code true} if social invite is supported and started, {@code false} otherwise.
     */
    boolean socialInvite(Context context, String subject, String longMessage,
        String shortMessage, String linkUrl)
    {
        return mSocialProviderManager.hasCapabilities(new String[]{PropellerSDKSocialAction.INVITE.value()}) &&
                (mListener == null ? false : mListener.sdkSocialInvite(context, subject, longMessage, shortMessage, linkUrl));
    }

    /**
     * The internal interface to invoke social share and supply the customized message.
     *
     * @param context The context for any user interface token display.
     * @param subject The share title text.
     * @param longMessage The share message text for social providers that support long text.
     * @param shortMessage The share message text for social providers that require short text.
     * @param linkUrl The appropriate link URL.
     * @return {@code true} if social share is supported and started, {@code false} otherwise.
     */
    boolean socialShare(Context context, String subject, String longMessage,
        String shortMessage, String linkUrl)
    {
        return mSocialProviderManager.hasCapabilities(new String[]{PropellerSDKSocialAction.SHARE.value()}) &&
                (mListener == null ? false : mListener.sdkSocialShare(context, subject, longMessage, shortMessage, linkUrl));
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onCreate(Bundle)} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     * @param savedInstanceState If the activity is being re-initialized after previously being
     * shut down then this {@link Bundle} contains the data it most recently supplied in {@link
     * android.app.Activity#onSaveInstanceState(Bundle)}; otherwise it is {@code null}.
     */
    void sdkOnCreate(Context activity, Bundle savedInstanceState) {
        if (mListener != null) {
            mListener.sdkOnCreate(activity, savedInstanceState);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onRestart()} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     */
    void sdkOnRestart(Context activity) {
        if (mListener != null) {
            mListener.sdkOnRestart(activity);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onStart()} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     */
    void sdkOnStart(Context activity) {
        if (mListener != null) {
            mListener.sdkOnStart(activity);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onRestoreInstanceState(Bundle)} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     * @param savedInstanceState The data most recently supplied in {@link
     * android.app.Activity#onSaveInstanceState(Bundle)}.
     */
    void sdkOnRestoreInstanceState(Context activity, Bundle savedInstanceState) {
        if (mListener != null) {
            mListener.sdkOnRestoreInstanceState(activity, savedInstanceState);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onActivityResult(int, int, Intent)} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     * @param requestCode The original request code used to launch the activity.
     * @param resultCode The final result code indicating the activity's completion result.
     * @param data The activity's result data.
     */
    void sdkOnActivityResult(Context activity, int requestCode, int resultCode, Intent data) {
        if (mListener != null) {
            mListener.sdkOnActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onResume()} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     */
    void sdkOnResume(Context activity) {
        if (mListener != null) {
            mListener.sdkOnResume(activity);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onPause()} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     */
    void sdkOnPause(Context activity) {
        if (mListener != null) {
            mListener.sdkOnPause(activity);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onSaveInstanceState(Bundle)} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     * @param outState {@link Bundle} in which to place any dynamic state data.
     */
    void sdkOnSaveInstanceState(Context activity, Bundle outState) {
        if (mListener != null) {
            mListener.sdkOnSaveInstanceState(activity, outState);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onStop()} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     */
    void sdkOnStop(Context activity) {
        if (mListener != null) {
            mListener.sdkOnStop(activity);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onDestroy()} state transitions.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     */
    void sdkOnDestroy(Context activity) {
        if (mListener != null) {
            mListener.sdkOnDestroy(activity);
        }
    }

    /**
     * The internal interface callback for the {@link PropellerSDKActivity}'s {@link
     * android.app.Activity#onBackPressed()} state transitions.  This implementation triggers the
     * "completed with exit" SDK completion state change event.
     *
     * @param activity The {@link android.app.Activity} managing the event.
     */
    void sdkOnBackPressed(Context activity) {
        // Back is treated like a dismiss and reported to the listener as an exit.
        handleSdkCompletedWithExit(activity);
    }

    /**
     * Returns the internal reference to the currently configured SDK environment or {@code null} if
     * not yet determined.
     *
     * @return The currently configured SDK environment or {@code null} if not yet determined.
     */
    static PropellerSDKEnvironment getEnvironment() {
        return sEnvironment;
    }

    /**
     * Finds and returns the SDK local notification receiver class.  The package receivers are
     * searched for a subclass of {@link PropellerSDKLocalNotificationReceiver}; if none is found,
     * the {@link PropellerSDKLocalNotificationReceiver} itself is used.  The result is cached, so
     * only the first call searches the package.
     *
     * @param context The application's context.
     * @return A {@link PropellerSDKLocalNotificationReceiver} {@link Class} instance.
     */
    static Class<?> getLocalNotificationReceiverClass(Context context) {
        // The result is cached for the life of the process, including the fallback to the base
        // class after a lookup failure. The receivers are read only once.
        if (sLocalNotificationReceiverClass == null) {
            Class<?> baseClass = PropellerSDKLocalNotificationReceiver.class;
            Class<?> receiverClass = baseClass;
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;

            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            }
            catch (PackageManager.NameNotFoundException ex) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, ex, "Unable to retrieve package receivers");
            }
            if (packageInfo != null && packageInfo.receivers != null) {
                for (ActivityInfo receiverInfo : packageInfo.receivers) {
                    try {
                        Class<?> packageReceiverClass = Class.forName(receiverInfo.name);

                        // The first receiver in the package that is the base class or a subclass
                        // of it wins. Receivers whose class cannot be loaded are logged and
                        // skipped.
                        if (baseClass.isAssignableFrom(packageReceiverClass)) {
                            receiverClass = packageReceiverClass;
                            break;
                        }
                    }
                    catch (ClassNotFoundException ex) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, ex, "Invalid receiver class " + receiverInfo.name);
                    }
                }
            }
            sLocalNotificationReceiverClass = receiverClass;
        }

        return sLocalNotificationReceiverClass;
    }

    /**
     * This method returns the specified result data's {@link PropellerSDKAction} as defined by the
     * {@link PropellerSDKParam#SDK_ACTION} extra data in the {@link PropellerSDKResult} data, and
     * removes the extra data as well.  If the action is invalid or undefined, {@code null} is
     * returned.
     * 
     * @param context The {@link Context} of the {@link Activity} calling this method.
     * @param resultData The result data from the {@link #sPropellerSDKActivity}
     * @return The {@link PropellerSDKAction} which may be {@code null} if invalid or undefined.
     */
    private PropellerSDKAction getResultAction(Context context, Bundle resultData) {
        PropellerSDKAction resultAction = null;
        
        // Each failure path reports to the listener through reportSdkFailed and returns null.
        // Callers must not report again.
        if (resultData == null || resultData.isEmpty()) {
            reportSdkFailed(context, "Missing expected result data");
        }
        else {
            final String key = PropellerSDKParam.SDK_ACTION.value();
            final String value = resultData.getString(key);
            
            if (TextUtils.isEmpty(value)) {
                reportSdkFailed(context, "Missing expected result data type " + key);
            }
            else {
                resultAction = PropellerSDKAction.findByValue(value);
                
                if (resultAction == null) {
                    reportSdkFailed(context, "Invalid or unhandled result data action");
                }
                else {
                    // The action key is removed from the caller's bundle. The same bundle later
                    // reaches sdkCompletedWithMatch or sdkFailed without this SDK-internal entry.
                    resultData.remove(key);  // Remove any proprietary data.
                }
            }
        }
        
        return resultAction;
    }

    /**
     * Handles the {@link PropellerSDKResult.State#SUCCESS} results depending upon the specified
     * {@link PropellerSDKResult} data's {@link PropellerSDKAction} data type.
     * 
     * @param context The {@link Context} of the {@link Activity} calling this method.
     * @param result The result data from the {@link #sPropellerSDKActivity}
     */
    private void handleActivityResultSuccess(Context context, PropellerSDKResult result) {
        final Bundle resultData = result.getData();
        final PropellerSDKAction resultAction = getResultAction(context, resultData);
        
        if (resultAction != null) {
            switch (resultAction) {
            // LOGOUT and DISMISS both end as a plain exit for the game; only RESPOND carries match
            // data.
            case LOGOUT:
            case DISMISS:
                handleSdkCompletedWithExit(context);
                break;
            case RESPOND:
                handleSdkCompletedWithMatch(context, resultData);
                break;
            default:
                reportSdkFailed(context, "Invalid or unhandled success result (" +
                        resultAction.name() + ")");
                break;
            }
        }
    }

    /**
     * Handles the {@link PropellerSDKResult.State#FAILED} results depending upon the specified
     * {@link PropellerSDKResult} data's {@link PropellerSDKAction} data type.
     * 
     * @param context The {@link Context} of the {@link Activity} calling this method.
     * @param result The result data from the {@link #sPropellerSDKActivity}
     */
    private void handleActivityResultFailed(Context context, PropellerSDKResult result) {
        final Bundle resultData = result.getData();
        final String resultMessage = result.getMessage();

        // A failed result with no data still reaches the listener through sdkFailed, with the
        // result's own message and a null bundle.
        if (resultData == null) {
            handleSdkFailed(context, resultMessage, resultData);
        }
        else {
            final PropellerSDKAction resultAction = getResultAction(context, resultData);
            
            if (resultAction != null) {
                switch (resultAction) {
                case FAILED:
                    handleSdkFailed(context, resultMessage, resultData);
                    break;
                default:
                    reportSdkFailed(context, "Invalid or unhandled failed result (" +
                            resultAction.name() + ")");
                    break;
                }
            }
        }
    }

    /**
     * Notifies the listener that the SDK completed with exit.
     * 
     * @param context The {@link Activity} using the SDK.
     */
    private void handleSdkCompletedWithExit(Context context) {
        if (mListener != null) {
            mListener.sdkCompletedWithExit();
        }
    }

    /**
     * Notifies the listener that the SDK completed with a match, or reports a failure if the
     * match result is missing.
     *
     * @param context The {@link Activity} using the SDK.
     * @param result The data for the SDK result.
     */
    private void handleSdkCompletedWithMatch(Context context, Bundle result) {
        if (result == null) {
            reportSdkFailed(context, "Missing expected match result");
        }
        else {
            if (mListener != null) {
                mListener.sdkCompletedWithMatch(result);
            }
        }
    }

    /**
     * Notifies the listener that the SDK failed, and shows an alert in debug mode.
     * 
     * @param context The {@link Activity} using the SDK.
     * @param message The failure message to display.
     * @param result The failure result data or {@code null} if none.
     */
    private void handleSdkFailed(Context context, String message, Bundle result) {
        if (mListener != null) {
            mListener.sdkFailed(message, result);
        }
        
        // The alert is shown only in the default debug mode. It needs an Activity context, which
        // the onResume path supplies.
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Propeller SDK Failure");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    /**
     * Reports an SDK failure to the {@link PropellerSDKListener}.
     * 
     * @param context The {@link Context} of the current {@link Activity}.
     * @param message The log message describing the SDK failure.
     */
    private void reportSdkFailed(Context context, String message) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, message, 1);
        handleSdkFailed(context, PropellerSDKUtil.getLogString(message, 1), null);
    }

    /**
     * Retrieves challenge counts across the specified set of tournament API IDs.
     * 
     * @param tournamentIdList The list of tournament API IDs.
     * @return {@code true} if successfully started, {@code false} otherwise.
     */
    private boolean requestChallengeCounts(List<String> tournamentIdList) {
        WelnofenAPI.RequestCallback requestCallback = new WelnofenAPI.RequestCallback(false) {

            @Override
            public void onCompleted(Map<String, Object> result) {
                super.onCompleted(result);
                
                // The total is rebuilt from scratch on every response. Example: per-tournament
                // counts of 2 and 3 give mChallengeCount = 5, which is then broadcast.
                List<Object> callResult = (List<Object>)result.get(WelnofenAPI.DataField.RESULT.value());
                Iterator<Object> iterator = callResult.iterator();
    
                mChallengeCount = 0;
                while (iterator.hasNext()) {
                    Map<String, Object> tournamentCount = (Map<String, Object>)iterator.next();
                    int count = (Integer)tournamentCount.get(WelnofenAPI.DataField.COUNT.value());
    
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "retrieveChallengeCount of " + count);
                    mChallengeCount += count;
                }
    
                broadcastChallengeCount();
            }
        };
        Map<String, Object> filter = new HashMap<String, Object>();
        
        // Only challenges where it is the user's turn, in open tournaments, are counted.
        filter.put("isTurn", true);
        filter.put("open", true);
        return WelnofenAPI.instance().requestChallengeCounts(sActivity,
                tournamentIdList, filter, requestCallback);
    }

    /**
     * Retrieves tournament info data, stores the tournaments available in the user's country,
     * schedules their local notifications and broadcasts the current tournament info.
     * 
     * @return {@code true} if successfully started, {@code false} otherwise.
     */
    private boolean requestTournamentInfo() {
        WelnofenAPI.RequestCallback requestCallback = new WelnofenAPI.RequestCallback(true) {

            @Override
            public void onCompleted(Bundle result) {
                super.onCompleted(result);

                if (result == null || result.isEmpty()) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing tournament info request result");
                }
                else {
                    ArrayList<Bundle> resultList = result.getParcelableArrayList(WelnofenAPI.DataField.RESULT.value());
                    
                    if (resultList == null) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing tournament info result");
                    }
                    else {
                        List<Object> filteredResultList = new ArrayList<Object>();
                        String countryCode;
                        SharedPreferences sharedPreferences;
    
                        // The country stored in the user details takes precedence over the device
                        // locale's country.
                        countryCode = Locale.getDefault().getCountry();
                        sharedPreferences = PropellerSDKStorage.getUserDetailsSharedPreferences(sActivity);
                        if (sharedPreferences != null) {
                            countryCode = sharedPreferences.getString(
                                    PropellerSDKUserDetail.COUNTRY.value(), countryCode);
                        }
                        for (Bundle resultItem : resultList) {
                            final String key = WelnofenAPI.DataField.COUNTRIES.value();
                            List<PrimitiveParcelable> countries = resultItem.getParcelableArrayList(key);
                            
                            // Tournaments with no country list are never kept, so they are not
                            // stored and get no notifications.
                            if (countries != null && !countries.isEmpty()) {
                                boolean isValidCountry = false;
                                Bundle filteredResultItem;
                                Bundle notificationData;
                                
                                for (PrimitiveParcelable country : countries) {
                                    if (countryCode.equals(country.value())) {
                                        isValidCountry = true;
                                        break;
                                    }
                                }
                                if (isValidCountry) {
                                    filteredResultItem = new Bundle();
                                    notificationData = new Bundle();
                                    
                                    // The ID goes only into the notification data, where it keys
                                    // the alarms. The stored tournament info does not include it.
                                    if (resultItem.containsKey(WelnofenAPI.DataField.ID.value())) {
                                        final String id = resultItem.getString(WelnofenAPI.DataField.ID.value());
                                        
                                        notificationData.putString("id", id);
                                    }
                                    if (resultItem.containsKey(WelnofenAPI.DataField.NAME.value())) {
                                        filteredResultItem.putString("name",
                                                resultItem.getString(WelnofenAPI.DataField.NAME.value()));
                                    }
                                    if (resultItem.containsKey(WelnofenAPI.DataField.CAMPAIGN_NAME.value())) {
                                        filteredResultItem.putString("campaignName",
                                                resultItem.getString(WelnofenAPI.DataField.CAMPAIGN_NAME.value()));
                                    }
                                    if (resultItem.containsKey(WelnofenAPI.DataField.SPONSOR_NAME.value())) {
                                        filteredResultItem.putString("sponsorName",
                                                resultItem.getString(WelnofenAPI.DataField.SPONSOR_NAME.value()));
                                    }
                                    if (resultItem.containsKey(WelnofenAPI.DataField.START_DATE.value())) {
                                        try {
                                            // The server sends dates as seconds in a string; they
                                            // are stored in milliseconds. Example: "90" becomes
                                            // 90000. An unparseable date leaves the key out, so
                                            // getTournamentInfo treats it as 0.
                                            final long startDate =
                                                    Long.parseLong(resultItem.getString(WelnofenAPI.DataField.START_DATE.value())) * 1000;
                                            
                                            filteredResultItem.putLong("startDate", startDate);
                                            notificationData.putLong("startDate", startDate);
                                        }
                                        catch (NumberFormatException ex) {
                                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Problem parsing start date");
                                        }
                                    }
                                    if (resultItem.containsKey(WelnofenAPI.DataField.END_DATE.value())) {
                                        try {
                                            final long endDate =
                                                    Long.parseLong(resultItem.getString(WelnofenAPI.DataField.END_DATE.value())) * 1000;
                                            
                                            filteredResultItem.putLong("endDate", endDate);
                                            notificationData.putLong("endDate", endDate);
                                        }
                                        catch (NumberFormatException ex) {
                                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Problem parsing end date");
                                        }
                                    }
                                    if (resultItem.containsKey(WelnofenAPI.DataField.SDK_LOGO.value())) {
                                        filteredResultItem.putString("logo",
                                                resultItem.getString(WelnofenAPI.DataField.SDK_LOGO.value()));
                                    }
                                    if (resultItem.containsKey(WelnofenAPI.DataField.NOTIFICATIONS.value())) {
                                        notificationData.putBundle("notifications",
                                                resultItem.getBundle(WelnofenAPI.DataField.NOTIFICATIONS.value()));
                                    }

                                    // A fresh set per tournament, so the normalization limit
                                    // applies per tournament and not across all of them.
                                    Set<PropellerSDKLocalNotification> normalizedNotifications =
                                            new HashSet<PropellerSDKLocalNotification>();

                                    scheduleTournamentNotification(sActivity,
                                            PropellerSDKLocalNotification.TOURNAMENT_END,
                                            notificationData,
                                            normalizedNotifications);
                                    scheduleTournamentNotification(sActivity,
                                            PropellerSDKLocalNotification.TOURNAMENT_END_WARN,
                                            notificationData,
                                            normalizedNotifications);
                                    scheduleTournamentNotification(sActivity,
                                            PropellerSDKLocalNotification.TOURNAMENT_START,
                                            notificationData,
                                            normalizedNotifications);
                                    scheduleTournamentNotification(sActivity,
                                            PropellerSDKLocalNotification.TOURNAMENT_START_WARN,
                                            notificationData,
                                            normalizedNotifications);
                                    filteredResultList.add(filteredResultItem);
                                }
                            }
                        }
        
                        JSONArray resultJSON;  // The JSON string to store the result data.
                        
                        try {
                            resultJSON = JSONHelper.toJSONArray(filteredResultList);
                        }
                        catch (JSONException ex) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Problem encoding the tournament info");
                            // On an encoding failure the previously stored tournament info is
                            // kept, and nothing is broadcast.
                            return;
                        }
                        // The stored list is replaced wholesale by the tournaments that passed the
                        // country filter in this response.
                        PropellerSDKStorage.storeTournamentInfoData(sActivity, resultJSON.toString());
                        broadcastTournamentInfo(getTournamentInfo());
                    }
                }
            }
        };
        return WelnofenAPI.instance().requestTournamentInfo(sActivity, requestCallback);
    }

    /**
     * Requests the user information with the current notification token.  Nothing is requested
     * until the activity, the instance and the notification token are all set.
     * 
     * @return {@code true} if successfully started, {@code false} otherwise.
     */
    private static boolean requestUserInfo() {
        boolean submitRequest = false;
        
        // All three must be set. The request therefore runs from whichever of initialize or
        // setNotificationToken happens last.
        if (sActivity != null && sInstance != null && sNotificationToken != null) {
            submitRequest = WelnofenAPI.instance().requestUserInfo(sActivity, PropellerSDKUtil.getUID(sActivity), sNotificationToken);
        }
        
        return submitRequest;
    }

    /**
     * Broadcasts an intent with the current number of unresolved challenges in all active
     * tournaments.
     */
    private void broadcastChallengeCount() {
        // The action names and the "count" extra are what game receivers listen for.
        // LocalBroadcastManager delivers them only within this process.
        Intent intent = new Intent("PropellerSDKChallengeCountChanged");
        
        intent.putExtra("count", mChallengeCount);
        LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
    }

    /**
     * Broadcasts an intent with the tournament information currently available.
     * 
     * @param data A {@link Bundle} instance holding tournament data or {@code null} if none.
     */
    private void broadcastTournamentInfo(Bundle data) {
        Intent intent = new Intent("PropellerSDKTournamentInfo");
        
        // A null bundle still sends the broadcast, with no extras, telling receivers that no
        // tournament is running.
        if (data != null) {
            intent.putExtras(data);
        }
        LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
    }
    
    /**
     * Returns whether or not to send the "App run" analytics as determined by the sample factor
     * {@link PropellerSDKDynamicData#ANALYTICS_SAMPLE_FACTOR_APP_RUN}.
     * 
     * @return {@code true} if the "App run" analytics is to be sent, {@code false} otherwise.
     */
    private boolean shouldSendAppRunAnalytics() {
        return shouldSendAnalytics(PropellerSDKDynamicData.ANALYTICS_SAMPLE_FACTOR_APP_RUN);
    }
    
    /**
     * Returns whether or not to send the "Launch" analytics as determined by the sample factor
     * {@link PropellerSDKDynamicData#ANALYTICS_SAMPLE_FACTOR_LAUNCH}.
     * 
     * @return {@code true} if the "Launch" analytics is to be sent, {@code false} otherwise.
     */
    private boolean shouldSendLaunchAnalytics() {
        return shouldSendAnalytics(PropellerSDKDynamicData.ANALYTICS_SAMPLE_FACTOR_LAUNCH);
    }
    
    /**
     * Returns whether or not to send any analytics type as determined by the provided
     * sample factor identified by the dynamic data.
     * 
     * @param dynamicData The {@link PropellerSDKDynamicData} holding the sample factor.
     * @return {@code true} if the analytics is to be sent, {@code false} otherwise.
     */
    private boolean shouldSendAnalytics(PropellerSDKDynamicData dynamicData) {
        return PropellerSDKUtil.shouldSample(mDeviceId, (Long)dynamicData.value(sActivity));
    }
    
    /**
     * Sends analytics for the specified event.
     *
     * @param event The analytics event.
     * @param tournamentId The applicable tournament API ID or {@code null} if not applicable.
     * @param matchId The applicable match API ID or {@code null} if not applicable.
     */
    private void sendAnalytics(String event, String tournamentId, String matchId) {
        // Without a network connection the event is dropped, not queued.
        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            PropellerSDKAnalytics.instance().sendOnUiThread(sActivity, event, tournamentId, matchId);
        }
    }

    /**
     * Schedules the specified tournament local notification type.
     *
     * @param context The application's context.
     * @param type The {@link PropellerSDKLocalNotification} type to schedule.
     * @param data {@link Bundle} of tournament data.
     * @param normalizedSet {@link Set} parameter used to track already normalized, scheduled
     * local notifications, used to avoid multiple normalized notifications from occurring in
     * the same time period.
     * @return {@code true} if successfully scheduled, {@code false} otherwise.
     */
    private boolean scheduleTournamentNotification(Context context,
            PropellerSDKLocalNotification type, Bundle data,
            Set<PropellerSDKLocalNotification> normalizedSet) {
        final String tournamentId;

        // The tournament ID is required because the alarm's notification ID is derived from it.
        // Without it, notifications for different tournaments could not be told apart.
        if (context == null || type == null || data == null || data.isEmpty() ||
                normalizedSet == null || (tournamentId = data.getString("id")) == null) {
            return false;
        }

        Bundle notificationData;
        String notificationMessage = null;

        notificationData = data.getBundle("notifications");
        if (notificationData != null && !notificationData.isEmpty()) {
            // A message from the server for this type overrides the default. An empty string
            // switches this type off for the tournament; it is not a request to use the default.
            if ((notificationMessage = notificationData.getString(type.value())) != null) {
                if (notificationMessage.equals("")) {
                    return false;
                }
            }
        }
        // Only TOURNAMENT_START and TOURNAMENT_END_WARN have built-in messages. TOURNAMENT_END and
        // TOURNAMENT_START_WARN are scheduled only when the server supplies a non-empty message
        // for them.
        if (notificationMessage == null) {
            switch (type) {
                case TOURNAMENT_START:
                    notificationMessage = "A new tournament has started";
                    break;
                case TOURNAMENT_END_WARN:
                    notificationMessage = "Tournament is ending soon. Play more to improve you chance of winning.";
                    break;
                default:
                    return false;
            }
        }

        final long date;

        switch (type) {
            case TOURNAMENT_END_WARN:
            case TOURNAMENT_END:
                date = data.getLong("endDate");
                break;
            case TOURNAMENT_START_WARN:
            case TOURNAMENT_START:
                date = data.getLong("startDate");
                break;
            default:
                return false;
        }

        // Both dates default to 0 when missing or unparseable, so 0 means no date. A notification
        // is never scheduled for a tournament whose date could not be read.
        if (date == 0) {
            return false;
        }

        long dateNormalized;

        // Offset the date based on the local notification type: 3 hours before the end, or
        // 24 hours before the start.
        switch (type) {
            case TOURNAMENT_END_WARN:
                // 10800000 ms is 3 hours and 86400000 ms is 24 hours.
                dateNormalized = date - 10800000L;
                break;
            case TOURNAMENT_START_WARN:
                dateNormalized = date - 86400000L;
                break;
            default:
                dateNormalized = date;
        }

        dateNormalized = PropellerSDKUtil.normalizeLocalNotificationTime(dateNormalized);

        // "Normalized" means the time to schedule differs from the tournament's own start or end
        // date. Each type that is normalized is recorded in the per-tournament set. Only the first
        // one is scheduled; any later normalized type for the same tournament returns false. The
        // callers go END, END_WARN, START, START_WARN, so that order decides which one wins.
        final boolean normalized = dateNormalized != date;

        if (normalized) {
            normalizedSet.add(type);
            if (normalizedSet.size() > 1) {
                return false;
            }
        }

        Bundle alarmExtras = new Bundle();

        // These keys must stay the same as the ones handleLocalNotification reads back from the
        // alarm's intent. The ticker and the text carry the same message.
        alarmExtras.putString(NOTIFICATION_KEY_TICKER, notificationMessage);
        alarmExtras.putString(NOTIFICATION_KEY_TITLE, PropellerSDKUtil.getApplicationLabel(context));
        alarmExtras.putString(NOTIFICATION_KEY_TEXT, notificationMessage);
        alarmExtras.putInt(NOTIFICATION_KEY_NUMBER, 0);

        return PropellerSDKUtil.scheduleAlarm(context,
                type.notificationId(tournamentId),
                getLocalNotificationReceiverClass(context),
                alarmExtras,
                normalized ? dateNormalized : date,
                Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
