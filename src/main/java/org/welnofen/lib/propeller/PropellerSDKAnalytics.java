package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

/**
 * Sends the SDK's analytics events to the Welnofen API server.
 */
final class PropellerSDKAnalytics {

    /**
     * The {@link PropellerSDKAnalytics} singleton instance.
     */
    private static PropellerSDKAnalytics sInstance;

    /**
     * The game ID.
     */
    private final String mGameId;

    /**
     * The analytics ID of the environment.
     */
    private final String mAnalyticsId;

    /**
     * The operating system type.
     */
    private final String mOSType;

    /**
     * The operating system version.
     */
    private final String mOSVersion;

    /**
     * The SDK version.
     */
    private final String mSDKVersion;

    /**
     * The device platform.
     */
    private final String mPlatform;

    /**
     * Constructs the analytics.
     *
     * @param gameId The game ID.
     * @param analyticsId The analytics ID of the environment.
     * @param osType The operating system type.
     * @param osVersion The operating system version.
     * @param sdkVersion The SDK version.
     * @param platform The device platform.
     */
    private PropellerSDKAnalytics(String gameId, String analyticsId, String osType,
            String osVersion, String sdkVersion, String platform) {
        mGameId = gameId;
        mAnalyticsId = analyticsId;
        mOSType = osType;
        mOSVersion = osVersion;
        mSDKVersion = sdkVersion;
        mPlatform = platform;
    }

    /**
     * Initializes the analytics singleton instance.
     *
     * @param gameId The game ID.
     * @param analyticsId The analytics ID of the environment.
     * @param osType The operating system type.
     * @param osVersion The operating system version.
     * @param sdkVersion The SDK version.
     * @param platform The device platform.
     */
    static void init(String gameId, String analyticsId, String osType, String osVersion,
            String sdkVersion, String platform) {
        sInstance = new PropellerSDKAnalytics(gameId, analyticsId, osType, osVersion, sdkVersion,
                platform);
    }

    /**
     * Returns the analytics singleton instance.
     *
     * @return The singleton instance, or {@code null} before {@link #init}.
     */
    static PropellerSDKAnalytics instance() {
        return sInstance;
    }

    /**
     * Sends the specified event, from the activity's UI thread.  A failure is logged only.
     *
     * @param activity The current activity.
     * @param event The event.
     * @param tournamentId The tournament ID or {@code null} if not applicable.
     * @param matchId The match ID or {@code null} if not applicable.
     */
    void sendOnUiThread(final Activity activity, final String event, final String tournamentId,
            final String matchId) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                send(activity, event, tournamentId, matchId);
            }
        });
    }

    /**
     * Sends the specified event.
     *
     * @param activity The current activity.
     * @param event The event.
     * @param tournamentId The tournament ID or {@code null} if not applicable.
     * @param matchId The match ID or {@code null} if not applicable.
     */
    private void send(Activity activity, final String event, String tournamentId,
            String matchId) {
        Uri uri = Uri.parse(PropellerSDKDynamicData.WELNOFEN_API_URL.value(activity) + "/games/" +
                mGameId + "/analytics");
        SharedPreferences sharedPreferences =
                PropellerSDKStorage.getUserDetailsSharedPreferences(activity);
        ParameterMap params = new ParameterMap();

        params.add("analyticsId", mAnalyticsId);
        params.add("userAnalyticsId", sharedPreferences.getString(
                PropellerSDKUserDetail.ANALYTICS_ID.value(), null));
        params.add("event", event);
        if (!TextUtils.isEmpty(tournamentId)) {
            params.add("tournamentId", tournamentId);
        }
        if (!TextUtils.isEmpty(matchId)) {
            params.add("matchId", matchId);
        }
        params.add("osType", mOSType);
        params.add("osVersion", mOSVersion);
        params.add("sdkVersion", mSDKVersion);
        params.add("platform", mPlatform);

        PropellerSDKUtil.getHttpClient(PropellerSDKUtil.getBaseUrl(uri)).post(
                PropellerSDKUtil.getUrlPath(uri), params, new AsyncCallback() {

            @Override
            public void onComplete(HttpResponse httpResponse) {
                if (httpResponse.getStatus() != 200) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Analytics event " +
                            event + " failed with status " + httpResponse.getStatus());
                }
            }

            @Override
            public void onError(Exception ex) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Analytics event " +
                        event + " failed");
            }
        });
    }
}
