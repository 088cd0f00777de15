package com.norletor.commonframework.nfc.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Blank: the tag holds no tag info yet. Valid: it holds tag info that passed its checks.
 */
public enum NfcTagInfoState implements Parcelable {
    Blank,
    Valid;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name());
    }

    public static final Creator<NfcTagInfoState> CREATOR = new Creator<NfcTagInfoState>() {
        @Override
        public NfcTagInfoState createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public NfcTagInfoState[] newArray(int size) {
            return new NfcTagInfoState[size];
        }
    };
}
