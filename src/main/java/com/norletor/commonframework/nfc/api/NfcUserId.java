/*
 * Wraps a tag user's id bytes as an immutable value. create and getBytes each clone the array, so
 * no caller holds the stored one. Equality and hash go by the array's content. getString and
 * toString decode it as UTF-8, and the parcel form is a single byte array that CREATOR reads back.
 */
package com.norletor.commonframework.nfc.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The id of the tag's user: its bytes as stored on the tag, UTF-8 text, compared by content.
 */
public final class NfcUserId implements Parcelable {

    private final byte[] mBytes;

    public static NfcUserId create(byte[] bytes) {
        return new NfcUserId(bytes.clone());
    }

    private NfcUserId(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes.clone();
    }

    public String getString() {
        // Bytes that are not valid UTF-8 become replacement characters instead of throwing.
        return new String(mBytes, StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(mBytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NfcUserId && Arrays.equals(mBytes, ((NfcUserId) o).mBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mBytes);
    }

    @Override
    public String toString() {
        return "NfcUserId{" + getString() + "}";
    }

    public static final Creator<NfcUserId> CREATOR = new Creator<NfcUserId>() {
        @Override
        public NfcUserId createFromParcel(Parcel in) {
            // createByteArray returns a new array, so it is stored without the clone that create
            // makes.
            return new NfcUserId(in.createByteArray());
        }

        @Override
        public NfcUserId[] newArray(int size) {
            return new NfcUserId[size];
        }
    };
}
