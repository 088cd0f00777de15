/*
 * Holds a tag's two int flag words as one immutable value. create builds it and the getters read
 * it back. equals and hashCode use both words. writeToParcel writes the user word and then the
 * hardware word, and CREATOR reads them back in the same order through the private constructor.
 */
package com.norletor.commonframework.nfc.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user flags and the hardware flags of a tag, compared by value.
 */
public final class NfcTagInfoFlags implements Parcelable {

    private final int mUserFlags;
    private final int mHardwareFlags;

    public static NfcTagInfoFlags create(int userFlags, int hardwareFlags) {
        return new NfcTagInfoFlags(userFlags, hardwareFlags);
    }

    private NfcTagInfoFlags(int userFlags, int hardwareFlags) {
        mUserFlags = userFlags;
        mHardwareFlags = hardwareFlags;
    }

    public int getUserFlags() {
        return mUserFlags;
    }

    public int getHardwareFlags() {
        return mHardwareFlags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order must match the read order in CREATOR.createFromParcel, or the two words
        // would swap on their way through a Parcel.
        parcel.writeInt(mUserFlags);
        parcel.writeInt(mHardwareFlags);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NfcTagInfoFlags)) {
            return false;
        }
        NfcTagInfoFlags other = (NfcTagInfoFlags) o;
        return mUserFlags == other.mUserFlags && mHardwareFlags == other.mHardwareFlags;
    }

    @Override
    public int hashCode() {
        // For example, user 0x12 and hardware 0x34 give 31*18+52 = 610. A large value simply wraps
        // around, which is acceptable for a hash.
        return 31 * mUserFlags + mHardwareFlags;
    }

    @Override
    public String toString() {
        return "NfcTagInfoFlags{UserFlags=0x" + Integer.toHexString(mUserFlags)
                + ",HardwareFlags=0x" + Integer.toHexString(mHardwareFlags) + "}";
    }

    public static final Creator<NfcTagInfoFlags> CREATOR = new Creator<NfcTagInfoFlags>() {
        @Override
        public NfcTagInfoFlags createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt becomes the user flags,
            // matching writeToParcel.
            return new NfcTagInfoFlags(in.readInt(), in.readInt());
        }

        @Override
        public NfcTagInfoFlags[] newArray(int size) {
            return new NfcTagInfoFlags[size];
        }
    };
}
