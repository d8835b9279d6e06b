/*
 * Implements every callback of the SDK listener by appending a short text entry to mCalls, in call
 * order, so a test can compare the whole sequence with one list. The match and failure callbacks
 * also keep their Bundle in mData, replacing the previous one. The three social callbacks answer
 * with mAcceptsSocial.
 */
package org.welnofen.lib.propeller;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's listener that records what it is told.
 */
class RecordingListener extends PropellerSDKListener {

    /**
     * Entries are plain strings, and the lifecycle ones all start with "on", which lets tests
     * filter them out and keep only the outcomes.
     */
    final List<String> mCalls = new ArrayList<String>();
    Bundle mData;
    /**
     * Starts as true, so social requests count as handled unless a test sets it to false.
     */
    boolean mAcceptsSocial = true;

    @Override
    public void sdkCompletedWithExit() {
        mCalls.add("exit");
    }

    @Override
    public void sdkCompletedWithMatch(Bundle match) {
        mCalls.add("match");
        mData = match;
    }

    @Override
    public void sdkFailed(String message, Bundle result) {
        // Keeps result as given, even when it is null, and drops any earlier match bundle.
        mCalls.add("failed: " + message);
        mData = result;
    }

    @Override
    public boolean sdkSocialLogin(Context context, boolean allowCache) {
        mCalls.add("login " + allowCache);
        return mAcceptsSocial;
    }

    @Override
    public boolean sdkSocialInvite(Context context, String subject, String longMessage,
            String shortMessage, String linkUrl) {
        mCalls.add("invite " + subject + " " + linkUrl);
        return mAcceptsSocial;
    }

    @Override
    public boolean sdkSocialShare(Context context, String subject, String longMessage,
            String shortMessage, String linkUrl) {
        mCalls.add("share " + subject);
        return mAcceptsSocial;
    }

    @Override
    public void sdkOnCreate(Context activity, Bundle savedInstanceState) {
        mCalls.add("onCreate");
    }

    @Override
    public void sdkOnStart(Context activity) {
        mCalls.add("onStart");
    }

    @Override
    public void sdkOnResume(Context activity) {
        mCalls.add("onResume");
    }

    @Override
    public void sdkOnPause(Context activity) {
        mCalls.add("onPause");
    }

    @Override
    public void sdkOnStop(Context activity) {
        mCalls.add("onStop");
    }

    @Override
    public void sdkOnDestroy(Context activity) {
        mCalls.add("onDestroy");
    }
}
