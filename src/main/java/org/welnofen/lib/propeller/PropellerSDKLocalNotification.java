package org.welnofen.lib.propeller;

/**
 * The local notifications scheduled for a tournament.
 */
public enum PropellerSDKLocalNotification {

    /**
     * The tournament has started.
     */
    TOURNAMENT_START("tournamentStart"),

    /**
     * The tournament starts soon.
     */
    TOURNAMENT_START_WARN("tournamentStartWarn"),

    /**
     * The tournament has ended.
     */
    TOURNAMENT_END("tournamentEnd"),

    /**
     * The tournament ends soon.
     */
    TOURNAMENT_END_WARN("tournamentEndWarn");

    /**
     * The notification's key in a tournament's {@code notifications} object.
     */
    private final String mValue;

    /**
     * Constructs the local notification with its key.
     *
     * @param value The notification's key.
     */
    private PropellerSDKLocalNotification(String value) {
        mValue = value;
    }

    /**
     * Returns the notification's key in a tournament's {@code notifications} object.
     *
     * @return The notification's key.
     */
    public String value() {
        return mValue;
    }

    /**
     * Returns the ID of this notification for the specified tournament, which differs for each
     * notification type of the same tournament.
     *
     * @param tournamentId The tournament ID.
     * @return The notification ID.
     */
    public int notificationId(String tournamentId) {
        return tournamentId.hashCode() * values().length + ordinal();
    }
}
