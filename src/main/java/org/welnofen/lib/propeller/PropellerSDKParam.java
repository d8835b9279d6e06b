package org.welnofen.lib.propeller;

/**
 * The SDK parameters: the keys of the launch parameters handed to the SDK page, of the game's
 * match result and of the SDK's result data.
 */
public enum PropellerSDKParam {

    /**
     * The SDK launcher version.
     */
    LAUNCHER_VERSION("launcherVersion"),

    /**
     * The SDK build number.
     */
    BUILD_NUMBER("buildNumber"),

    /**
     * The {@link PropellerSDKAction} of a launch or of a result.
     */
    SDK_ACTION("action"),

    /**
     * The game ID.
     */
    GAME_ID("gameID"),

    /**
     * The game secret.
     */
    GAME_SECRET("gameSecret"),

    /**
     * The device ID.
     */
    DEVICE_ID("deviceID"),

    /**
     * The operating system type.
     */
    OS_TYPE("osType"),

    /**
     * The operating system version.
     */
    OS_VERSION("osVersion"),

    /**
     * The device platform.
     */
    PLATFORM_VERSION("platform"),

    /**
     * The notification provider.
     */
    NOTIFICATION_PROVIDER("notificationProvider"),

    /**
     * The notification token.
     */
    NOTIFICATION_TOKEN("notificationToken"),

    /**
     * The Welnofen ID of the notification that launched the game.
     */
    NOTIFICATION_ID("notificationID"),

    /**
     * The Welnofen data of the notification that launched the game.
     */
    NOTIFICATION_DATA("notificationData"),

    /**
     * The screen width in pixels.
     */
    SCREEN_DIMENSION_1("screenWidth"),

    /**
     * The screen height in pixels.
     */
    SCREEN_DIMENSION_2("screenHeight"),

    /**
     * The screen density.
     */
    SCREEN_DENSITY("screenDensity"),

    /**
     * The development flag.
     */
    DEVELOPMENT("development"),

    /**
     * Whether the game supports the social login.
     */
    HOST_LOGIN("hostLogin"),

    /**
     * Whether a user is known on the device.
     */
    USER_PRESENT("userPresent"),

    /**
     * The user analytics ID.
     */
    ANALYTICS_ID("analyticsID"),

    /**
     * The tournament ID.
     */
    TOURNAMENT_ID("tournamentID"),

    /**
     * The match ID.
     */
    MATCH_ID("matchID"),

    /**
     * The match score.
     */
    SCORE("score");

    /**
     * The parameter's key.
     */
    private final String mValue;

    /**
     * Constructs the parameter with its key.
     *
     * @param value The parameter's key.
     */
    private PropellerSDKParam(String value) {
        mValue = value;
    }

    /**
     * Returns the parameter's key.
     *
     * @return The parameter's key.
     */
    public String value() {
        return mValue;
    }
}
