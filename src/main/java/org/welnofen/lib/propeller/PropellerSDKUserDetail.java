package org.welnofen.lib.propeller;

/**
 * The user details, each with its key in the user details preferences.
 */
public enum PropellerSDKUserDetail {

    /**
     * The user ID.
     */
    ID("id"),

    /**
     * The user token.
     */
    TOKEN("token"),

    /**
     * The user type.
     */
    TYPE("type"),

    /**
     * The user analytics ID.
     */
    ANALYTICS_ID("analyticsId"),

    /**
     * The user start date.
     */
    START_DATE("startDate"),

    /**
     * The user country code.
     */
    COUNTRY("country");

    /**
     * The user detail's key.
     */
    private final String mValue;

    /**
     * Constructs the user detail with its key.
     *
     * @param value The user detail's key.
     */
    private PropellerSDKUserDetail(String value) {
        mValue = value;
    }

    /**
     * Returns the user detail's key.
     *
     * @return The user detail's key.
     */
    public String value() {
        return mValue;
    }
}
