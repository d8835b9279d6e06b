package org.welnofen.lib.propeller;

import android.content.pm.ActivityInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The orientations the {@link PropellerSDKActivity} can be shown in.
 */
public enum PropellerSDKOrientation {

    /**
     * The orientation the system chooses for the device.
     */
    CURRENT_AUTO("auto", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),

    /**
     * Landscape.
     */
    LANDSCAPE("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),

    /**
     * Portrait.
     */
    PORTRAIT("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    /**
     * The orientations by value, filled in the static block because enum constructors run before
     * the other static fields are set.
     */
    private static final Map<String, PropellerSDKOrientation> sValueEnumMap =
            new HashMap<String, PropellerSDKOrientation>();

    static {
        for (PropellerSDKOrientation orientation : PropellerSDKOrientation.values()) {
            sValueEnumMap.put(orientation.value(), orientation);
        }
    }

    /**
     * The orientation's word.
     */
    private final String mValue;

    /**
     * The {@code ActivityInfo.SCREEN_ORIENTATION_*} requested for the orientation.
     */
    private final int mScreenOrientation;

    /**
     * Constructs the orientation.
     *
     * @param value The orientation's word.
     * @param screenOrientation The {@code ActivityInfo.SCREEN_ORIENTATION_*} to request.
     */
    private PropellerSDKOrientation(String value, int screenOrientation) {
        mValue = value;
        mScreenOrientation = screenOrientation;
    }

    /**
     * Returns the orientation's word.
     *
     * @return The orientation's word.
     */
    public String value() {
        return mValue;
    }

    /**
     * Returns the {@code ActivityInfo.SCREEN_ORIENTATION_*} to request for the orientation.
     *
     * @return The screen orientation.
     */
    public int screenOrientation() {
        return mScreenOrientation;
    }

    /**
     * Returns the orientation with the specified word.
     *
     * @param value The orientation's word.
     * @return The orientation, or {@code null} if unknown.
     */
    public static PropellerSDKOrientation findByValue(String value) {
        return sValueEnumMap.get(value);
    }
}
