package org.welnofen.lib.propeller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's listener for a launch of the SDK.  It receives how the SDK completed, the social
 * actions the SDK asks the game for, and the lifecycle of the {@link PropellerSDKActivity}.
 */
public abstract class PropellerSDKListener {

    /**
     * The SDK completed with an exit.
     */
    public abstract void sdkCompletedWithExit();

    /**
     * The SDK completed with a match for the game to play.
     *
     * @param match The match data.
     */
    public abstract void sdkCompletedWithMatch(Bundle match);

    /**
     * The SDK failed.
     *
     * @param message The failure message.
     * @param result The failure data or {@code null} if none.
     */
    public abstract void sdkFailed(String message, Bundle result);

    /**
     * The SDK asks the game for a social login.  The game answers through {@link
     * PropellerSDK#sdkSocialLoginCompleted(String)}.
     *
     * @param context The context for any user interface.
     * @param allowCache {@code true} if cached login data may be used, {@code false} otherwise.
     * @return {@code true} if the login was started, {@code false} otherwise.
     */
    public boolean sdkSocialLogin(Context context, boolean allowCache) {
        return false;
    }

    /**
     * The SDK asks the game for a social invite.  The game answers through {@link
     * PropellerSDK#sdkSocialInviteCompleted()}.
     *
     * @param context The context for any user interface.
     * @param subject The invite title text.
     * @param longMessage The invite message for providers that support long text.
     * @param shortMessage The invite message for providers that require short text.
     * @param linkUrl The link URL.
     * @return {@code true} if the invite was started, {@code false} otherwise.
     */
    public boolean sdkSocialInvite(Context context, String subject, String longMessage,
            String shortMessage, String linkUrl) {
        return false;
    }

    /**
     * The SDK asks the game for a social share.  The game answers through {@link
     * PropellerSDK#sdkSocialShareCompleted()}.
     *
     * @param context The context for any user interface.
     * @param subject The share title text.
     * @param longMessage The share message for providers that support long text.
     * @param shortMessage The share message for providers that require short text.
     * @param linkUrl The link URL.
     * @return {@code true} if the share was started, {@code false} otherwise.
     */
    public boolean sdkSocialShare(Context context, String subject, String longMessage,
            String shortMessage, String linkUrl) {
        return false;
    }

    /**
     * The {@link PropellerSDKActivity} was created.
     *
     * @param activity The activity.
     * @param savedInstanceState The saved state or {@code null} if none.
     */
    public void sdkOnCreate(Context activity, Bundle savedInstanceState) {
    }

    /**
     * The {@link PropellerSDKActivity} was restarted.
     *
     * @param activity The activity.
     */
    public void sdkOnRestart(Context activity) {
    }

    /**
     * The {@link PropellerSDKActivity} was started.
     *
     * @param activity The activity.
     */
    public void sdkOnStart(Context activity) {
    }

    /**
     * The {@link PropellerSDKActivity} restored its state.
     *
     * @param activity The activity.
     * @param savedInstanceState The saved state.
     */
    public void sdkOnRestoreInstanceState(Context activity, Bundle savedInstanceState) {
    }

    /**
     * The {@link PropellerSDKActivity} received an activity result.
     *
     * @param activity The activity.
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param data The result data.
     */
    public void sdkOnActivityResult(Context activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * The {@link PropellerSDKActivity} was resumed.
     *
     * @param activity The activity.
     */
    public void sdkOnResume(Context activity) {
    }

    /**
     * The {@link PropellerSDKActivity} was paused.
     *
     * @param activity The activity.
     */
    public void sdkOnPause(Context activity) {
    }

    /**
     * The {@link PropellerSDKActivity} saves its state.
     *
     * @param activity The activity.
     * @param outState The state to save.
     */
    public void sdkOnSaveInstanceState(Context activity, Bundle outState) {
    }

    /**
     * The {@link PropellerSDKActivity} was stopped.
     *
     * @param activity The activity.
     */
    public void sdkOnStop(Context activity) {
    }

    /**
     * The {@link PropellerSDKActivity} was destroyed.
     *
     * @param activity The activity.
     */
    public void sdkOnDestroy(Context activity) {
    }
}
