package org.welnofen.lib.propeller;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of a {@link PropellerSDKActivity}: its {@link State}, a message and the result data.
 */
public final class PropellerSDKResult implements Parcelable {

    /**
     * The result states.
     */
    public enum State {

        /**
         * The SDK completed.
         */
        SUCCESS,

        /**
         * The SDK failed.
         */
        FAILED
    }

    /**
     * Creates {@link PropellerSDKResult} instances from a {@link Parcel}.
     */
    public static final Parcelable.Creator<PropellerSDKResult> CREATOR =
            new Parcelable.Creator<PropellerSDKResult>() {

        @Override
        public PropellerSDKResult createFromParcel(Parcel in) {
            String state = in.readString();
            String message = in.readString();
            Bundle data = in.readBundle(PropellerSDKResult.class.getClassLoader());

            return new PropellerSDKResult(state == null ? null : State.valueOf(state), message, data);
        }

        @Override
        public PropellerSDKResult[] newArray(int size) {
            return new PropellerSDKResult[size];
        }
    };

    /**
     * The result state.
     */
    private final State mState;

    /**
     * The result message or {@code null} if none.
     */
    private final String mMessage;

    /**
     * The result data or {@code null} if none.
     */
    private final Bundle mData;

    /**
     * Constructs the result.
     *
     * @param state The result state.
     * @param message The result message or {@code null} if none.
     * @param data The result data or {@code null} if none.
     */
    public PropellerSDKResult(State state, String message, Bundle data) {
        mState = state;
        mMessage = message;
        mData = data;
    }

    /**
     * Returns the result state.
     *
     * @return The result state.
     */
    public State getState() {
        return mState;
    }

    /**
     * Returns the result message.
     *
     * @return The result message or {@code null} if none.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns the result data.
     *
     * @return The result data or {@code null} if none.
     */
    public Bundle getData() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mState == null ? null : mState.name());
        out.writeString(mMessage);
        out.writeBundle(mData);
    }
}
