package org.welnofen.lib.propeller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The social providers the game declared, each with its capabilities.
 */
final class PropellerSDKSocialProviderManager {

    /**
     * The capabilities of each provider.
     */
    private final Map<String, Set<String>> mProviders = new HashMap<String, Set<String>>();

    /**
     * Adds the specified provider with its capabilities.
     *
     * @param provider The provider's name.
     * @param capabilities The provider's capabilities.
     */
    void add(String provider, Set<String> capabilities) {
        mProviders.put(provider, capabilities);
    }

    /**
     * Returns whether some provider has all the specified capabilities.
     *
     * @param capabilities The capabilities.
     * @return {@code true} if a provider has all of them, {@code false} otherwise.
     */
    boolean hasCapabilities(String[] capabilities) {
        for (Set<String> providerCapabilities : mProviders.values()) {
            if (providerCapabilities.containsAll(Arrays.asList(capabilities))) {
                return true;
            }
        }

        return false;
    }
}
