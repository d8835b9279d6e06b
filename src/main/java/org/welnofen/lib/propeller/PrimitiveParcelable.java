package org.welnofen.lib.propeller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link Parcelable} holding one JSON primitive: a {@link String}, {@link Boolean}, {@link Long}
 * or {@link Double}, so that the primitives of a JSON array can be kept in a {@link
 * android.os.Bundle}.
 */
public final class PrimitiveParcelable implements Parcelable {

    /**
     * Creates {@link PrimitiveParcelable} instances from a {@link Parcel}.
     */
    public static final Parcelable.Creator<PrimitiveParcelable> CREATOR =
            new Parcelable.Creator<PrimitiveParcelable>() {

        @Override
        public PrimitiveParcelable createFromParcel(Parcel in) {
            return new PrimitiveParcelable(in.readValue(PrimitiveParcelable.class.getClassLoader()));
        }

        @Override
        public PrimitiveParcelable[] newArray(int size) {
            return new PrimitiveParcelable[size];
        }
    };

    /**
     * The primitive value.
     */
    private final Object mValue;

    /**
     * Constructs the {@link PrimitiveParcelable} holding the specified value.
     *
     * @param value The primitive value.
     */
    public PrimitiveParcelable(Object value) {
        mValue = value;
    }

    /**
     * Returns the primitive value.
     *
     * @return The primitive value.
     */
    public Object value() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(mValue);
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
