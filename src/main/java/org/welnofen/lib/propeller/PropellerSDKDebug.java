package org.welnofen.lib.propeller;

import java.util.EnumSet;
import java.util.Set;

/**
 * The debug modes enabled in a build of the SDK.
 */
final class PropellerSDKDebug {

    /**
     * The debug modes.
     */
    enum Mode {

        /**
         * The development flag and failure alerts.
         */
        DEFAULT,

        /**
         * Memory dumps on launch and on results.
         */
        MEMORY,

        /**
         * Logs of the notifications that are not posted.
         */
        NOTIFICATIONS
    }

    /**
     * The enabled debug modes.
     */
    private final Set<Mode> mModes = EnumSet.noneOf(Mode.class);

    /**
     * Constructs the debug settings with the specified modes enabled.
     *
     * @param modes The modes to enable.
     */
    PropellerSDKDebug(Mode... modes) {
        for (Mode mode : modes) {
            mModes.add(mode);
        }
    }

    /**
     * Returns whether the specified mode is enabled.
     *
     * @param mode The debug mode.
     * @return {@code true} if the mode is enabled, {@code false} otherwise.
     */
    boolean isEnabled(Mode mode) {
        return mModes.contains(mode);
    }
}
