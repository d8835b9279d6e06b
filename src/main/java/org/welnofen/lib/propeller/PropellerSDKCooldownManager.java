package org.welnofen.lib.propeller;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the end dates of the SDK's cooldowns, so that an action is not repeated until its
 * cooldown has expired.  The end dates are kept in memory; callers store the ones they keep
 * across runs.
 */
final class PropellerSDKCooldownManager {

    /**
     * The {@link PropellerSDKCooldownManager} singleton instance.
     */
    private static PropellerSDKCooldownManager sInstance;

    /**
     * The end date of each cooldown, in milliseconds.
     */
    private final Map<String, Long> mEndDates = new HashMap<String, Long>();

    /**
     * Returns the {@link PropellerSDKCooldownManager} singleton instance.
     *
     * @return The singleton instance.
     */
    static synchronized PropellerSDKCooldownManager instance() {
        if (sInstance == null) {
            sInstance = new PropellerSDKCooldownManager();
        }

        return sInstance;
    }

    /**
     * Starts the specified cooldown, ending the specified period from now.
     *
     * @param context The current context.
     * @param key The cooldown's key.
     * @param periodMillis The cooldown period in milliseconds.
     */
    synchronized void start(Context context, String key, long periodMillis) {
        mEndDates.put(key, System.currentTimeMillis() + periodMillis);
    }

    /**
     * Returns the end date of the specified cooldown.
     *
     * @param key The cooldown's key.
     * @return The end date in milliseconds, or {@code null} if the cooldown was never started.
     */
    synchronized Long getEndDate(String key) {
        return mEndDates.get(key);
    }

    /**
     * Returns whether the specified cooldown has expired.
     *
     * @param key The cooldown's key.
     * @return {@code true} if the cooldown was never started or its end has passed, {@code false}
     * otherwise.
     */
    synchronized boolean hasExpired(String key) {
        Long endDate = mEndDates.get(key);

        return endDate == null || System.currentTimeMillis() >= endDate;
    }
}
