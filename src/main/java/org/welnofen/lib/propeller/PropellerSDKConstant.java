package org.welnofen.lib.propeller;

/**
 * The SDK's build constants.
 */
final class PropellerSDKConstant {

    /**
     * The SDK's debug settings: a release build, with no debug mode enabled.
     */
    static final PropellerSDKDebug DEBUG = new PropellerSDKDebug();

    /**
     * Not instantiable.
     */
    private PropellerSDKConstant() {
    }
}
