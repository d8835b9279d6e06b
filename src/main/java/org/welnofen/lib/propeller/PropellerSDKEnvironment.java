package org.welnofen.lib.propeller;

/**
 * The server environments of the SDK.  PRODUCTION and SANDBOX hold the Welnofen servers; DEBUG
 * holds the servers given to {@link #setDebugEnvironment}.
 */
public enum PropellerSDKEnvironment {

    /**
     * The production servers.
     */
    PRODUCTION("production",
            "https://sdk.welnofen.com",
            "https://api.welnofen.com",
            "https://tournament.welnofen.com",
            "https://challenge.welnofen.com",
            "https://cdn.welnofen.com",
            "welnofen-production"),

    /**
     * The sandbox "test" servers.
     */
    SANDBOX("sandbox",
            "https://sdk.sandbox.welnofen.com",
            "https://api.sandbox.welnofen.com",
            "https://tournament.sandbox.welnofen.com",
            "https://challenge.sandbox.welnofen.com",
            "https://cdn.sandbox.welnofen.com",
            "welnofen-sandbox"),

    /**
     * The debug servers, undefined until {@link #setDebugEnvironment} is called.
     */
    DEBUG("debug", null, null, null, null, null, null);

    /**
     * The environment's name for logs.
     */
    private final String mValue;

    /**
     * The online SDK server URL.
     */
    private String mOnlineSdkUrl;

    /**
     * The Welnofen API server URL.
     */
    private String mWelnofenApiUrl;

    /**
     * The tournament API server URL.
     */
    private String mTournamentApiUrl;

    /**
     * The challenge API server URL.
     */
    private String mChallengeApiUrl;

    /**
     * The CDN API server URL.
     */
    private String mCdnApiUrl;

    /**
     * The analytics ID.
     */
    private String mAnalyticsId;

    /**
     * Constructs the environment.
     *
     * @param value The environment's name for logs.
     * @param onlineSdkUrl The online SDK server URL.
     * @param welnofenApiUrl The Welnofen API server URL.
     * @param tournamentApiUrl The tournament API server URL.
     * @param challengeApiUrl The challenge API server URL.
     * @param cdnApiUrl The CDN API server URL.
     * @param analyticsId The analytics ID.
     */
    private PropellerSDKEnvironment(String value, String onlineSdkUrl, String welnofenApiUrl,
            String tournamentApiUrl, String challengeApiUrl, String cdnApiUrl,
            String analyticsId) {
        mValue = value;
        set(onlineSdkUrl, welnofenApiUrl, tournamentApiUrl, challengeApiUrl, cdnApiUrl,
                analyticsId);
    }

    /**
     * Sets the environment's servers and analytics ID.
     *
     * @param onlineSdkUrl The online SDK server URL.
     * @param welnofenApiUrl The Welnofen API server URL.
     * @param tournamentApiUrl The tournament API server URL.
     * @param challengeApiUrl The challenge API server URL.
     * @param cdnApiUrl The CDN API server URL.
     * @param analyticsId The analytics ID.
     */
    private void set(String onlineSdkUrl, String welnofenApiUrl, String tournamentApiUrl,
            String challengeApiUrl, String cdnApiUrl, String analyticsId) {
        mOnlineSdkUrl = onlineSdkUrl;
        mWelnofenApiUrl = welnofenApiUrl;
        mTournamentApiUrl = tournamentApiUrl;
        mChallengeApiUrl = challengeApiUrl;
        mCdnApiUrl = cdnApiUrl;
        mAnalyticsId = analyticsId;
    }

    /**
     * Defines the servers and analytics ID of the {@link #DEBUG} environment.
     *
     * @param onlineSdkUrl The online SDK server URL.
     * @param welnofenApiUrl The Welnofen API server URL.
     * @param tournamentApiUrl The tournament API server URL.
     * @param challengeApiUrl The challenge API server URL.
     * @param cdnApiUrl The CDN API server URL.
     * @param analyticsId The analytics ID.
     */
    static void setDebugEnvironment(String onlineSdkUrl, String welnofenApiUrl,
            String tournamentApiUrl, String challengeApiUrl, String cdnApiUrl,
            String analyticsId) {
        DEBUG.set(onlineSdkUrl, welnofenApiUrl, tournamentApiUrl, challengeApiUrl, cdnApiUrl,
                analyticsId);
    }

    /**
     * Returns the environment's name for logs.
     *
     * @return The environment's name.
     */
    public String value() {
        return mValue;
    }

    /**
     * Returns the online SDK server URL.
     *
     * @return The online SDK server URL.
     */
    public String onlineSdkUrl() {
        return mOnlineSdkUrl;
    }

    /**
     * Returns the Welnofen API server URL.
     *
     * @return The Welnofen API server URL.
     */
    public String welnofenApiUrl() {
        return mWelnofenApiUrl;
    }

    /**
     * Returns the tournament API server URL.
     *
     * @return The tournament API server URL.
     */
    public String tournamentApiUrl() {
        return mTournamentApiUrl;
    }

    /**
     * Returns the challenge API server URL.
     *
     * @return The challenge API server URL.
     */
    public String challengeApiUrl() {
        return mChallengeApiUrl;
    }

    /**
     * Returns the CDN API server URL.
     *
     * @return The CDN API server URL.
     */
    public String cdnApiUrl() {
        return mCdnApiUrl;
    }

    /**
     * Returns the analytics ID.
     *
     * @return The analytics ID.
     */
    public String analyticsId() {
        return mAnalyticsId;
    }
}
