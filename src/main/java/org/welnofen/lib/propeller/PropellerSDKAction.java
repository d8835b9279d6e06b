package org.welnofen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK actions.  The launch actions tell the SDK the game's state when it is launched; the
 * result actions tell the game how the SDK completed.
 */
public enum PropellerSDKAction {

    /**
     * Launch to the SDK's default location.
     */
    LAUNCH("launch"),

    /**
     * Launch to a tournament.
     */
    TOURNAMENT("tournament"),

    /**
     * Launch with a match result.
     */
    RESULT("result"),

    /**
     * The SDK was dismissed.
     */
    DISMISS("dismiss"),

    /**
     * The user logged out of the SDK.
     */
    LOGOUT("logout"),

    /**
     * The SDK responded with a match to play.
     */
    RESPOND("respond"),

    /**
     * The SDK failed.
     */
    FAILED("failed");

    /**
     * The actions by value, filled in the static block because enum constructors run before the
     * other static fields are set.
     */
    private static final Map<String, PropellerSDKAction> sValueEnumMap =
            new HashMap<String, PropellerSDKAction>();

    static {
        for (PropellerSDKAction action : PropellerSDKAction.values()) {
            sValueEnumMap.put(action.value(), action);
        }
    }

    /**
     * The action's word.
     */
    private final String mValue;

    /**
     * Constructs the action with its word.
     *
     * @param value The action's word.
     */
    private PropellerSDKAction(String value) {
        mValue = value;
    }

    /**
     * Returns the action's word.
     *
     * @return The action's word.
     */
    public String value() {
        return mValue;
    }

    /**
     * Returns the action with the specified word.
     *
     * @param value The action's word.
     * @return The action, or {@code null} if unknown.
     */
    public static PropellerSDKAction findByValue(String value) {
        return sValueEnumMap.get(value);
    }
}
