package org.welnofen.lib.propeller;

/**
 * The social actions a game may support.
 */
public enum PropellerSDKSocialAction {

    /**
     * The social login.
     */
    LOGIN("login"),

    /**
     * The social invite.
     */
    INVITE("invite"),

    /**
     * The social share.
     */
    SHARE("share");

    /**
     * The social action's capability word.
     */
    private final String mValue;

    /**
     * Constructs the social action with its capability word.
     *
     * @param value The capability word.
     */
    private PropellerSDKSocialAction(String value) {
        mValue = value;
    }

    /**
     * Returns the social action's capability word.
     *
     * @return The capability word.
     */
    public String value() {
        return mValue;
    }
}
