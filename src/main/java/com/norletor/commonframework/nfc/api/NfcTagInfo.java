/*
 * Holds the data for one NFC tag (state, flags, a version byte, two UUIDs, a user id and key
 * bytes) and moves it across process boundaries as a Parcelable. The create factories check that
 * the version is 0–255 and the key is at most 512 bytes, then call the private constructor. The
 * constructor wraps both UUIDs in ParcelUuid so writeToParcel can write them as parcelables, and
 * the getters unwrap them again. writeToParcel and the Parcel constructor must read and write the
 * fields in the same order. equals and hashCode compare the key by content, not by reference.
 */
package com.norletor.commonframework.nfc.api;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.norletor.commonframework.util.HexUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public final class NfcTagInfo implements Parcelable {

    private final NfcTagInfoState mState;
    private final NfcTagInfoFlags mFlags;
    private final int mVersion;
    private final ParcelUuid mCounter;
    private final NfcUserId mUserId;
    private final ParcelUuid mKeyId;
    /**
     * The constructor stores the caller's array as is, and getKey returns that same instance.
     */
    private final byte[] mKey;

    public static NfcTagInfo create(
            NfcTagInfoState state,
            NfcTagInfoFlags flags,
            int version,
            UUID counter,
            NfcUserId userId,
            UUID keyId,
            byte[] key) {
        // For example, 255 passes and 256 or -1 throws; the value is range-checked here because
        // the private constructor does no checks.
        if (version < 0 || version > 255) {
            throw new IllegalArgumentException(
                    "version should be in range [0-255] but it is: " + version);
        }
        // A key longer than 512 bytes throws, and a null key fails with NullPointerException when
        // key.length is read.
        if (key.length < 0 || key.length > 512) {
            throw new IllegalArgumentException(
                    "key length should be in range [0-512] but it is: " + key.length);
        }
        return new NfcTagInfo(state, flags, version, counter, userId, keyId, key);
    }

    public static NfcTagInfo create(
            NfcTagInfoFlags flags,
            int version,
            UUID counter,
            NfcUserId userId,
            UUID keyId,
            byte[] key) {
        // Same as the full factory, with the state fixed to NfcTagInfoState.Valid.
        return create(NfcTagInfoState.Valid, flags, version, counter, userId, keyId, key);
    }

    public static NfcTagInfo create(NfcTagInfoState state) {
        // Builds a placeholder with version 0, all-zero UUIDs, and an empty user id and key, so it
        // passes both range checks.
        return create(
                state,
                NfcTagInfoFlags.create(0, 0),
                0,
                new UUID(0, 0),
                NfcUserId.create(new byte[0]),
                new UUID(0, 0),
                new byte[0]);
    }

    private NfcTagInfo(
            NfcTagInfoState mState,
            NfcTagInfoFlags mFlags,
            int mVersion,
            UUID counter,
            NfcUserId mUserId,
            UUID keyId,
            byte[] mKey) {
        this.mState = mState;
        this.mFlags = mFlags;
        this.mVersion = mVersion;
        // Wrapping the UUID lets writeToParcel use writeParcelable; getCounter and getKeyId return
        // the unwrapped UUID.
        this.mCounter = new ParcelUuid(counter);
        this.mUserId = mUserId;
        this.mKeyId = new ParcelUuid(keyId);
        this.mKey = mKey;
    }

    public NfcTagInfoState getState() { return mState; }

    public NfcTagInfoFlags getFlags() { return mFlags; }

    public int getVersion() {
        return mVersion;
    }

    public UUID getCounter() { return mCounter.getUuid(); }

    public NfcUserId getUserId() {
        return mUserId;
    }

    public UUID getKeyId() { return mKeyId.getUuid(); }

    public byte[] getKey() {
        return mKey;
    }

    private NfcTagInfo(Parcel in) {
        // Reads in exactly the order writeToParcel writes: state, flags, version, counter, user
        // id, key id, key. A change on only one side shifts every later field.
        this(
                in.readParcelable(NfcTagInfoState.class.getClassLoader()),
                in.readParcelable(NfcTagInfoFlags.class.getClassLoader()),
                in.readInt(),
                ((ParcelUuid) in.readParcelable(ParcelUuid.class.getClassLoader())).getUuid(),
                in.readParcelable(NfcUserId.class.getClassLoader()),
                ((ParcelUuid) in.readParcelable(ParcelUuid.class.getClassLoader())).getUuid(),
                in.createByteArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(mState, flags);
        parcel.writeParcelable(mFlags, flags);
        parcel.writeInt(mVersion);
        parcel.writeParcelable(mCounter, flags);
        parcel.writeParcelable(mUserId, flags);
        parcel.writeParcelable(mKeyId, flags);
        parcel.writeByteArray(mKey);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is also false for null, so equals(null) returns false before the identity
        // shortcut is reached.
        if (!(o instanceof NfcTagInfo)) {
            return false;
        }

        if (this == o) {
            return true;
        }

        NfcTagInfo other = (NfcTagInfo) o;
        // Arrays.equals makes two instances with distinct but identical key arrays compare equal.
        return Objects.equals(this.mState, other.mState)
                && Objects.equals(this.mFlags, other.mFlags)
                && this.mVersion == other.mVersion
                && Objects.equals(this.mCounter, other.mCounter)
                && Objects.equals(this.mUserId, other.mUserId)
                && Objects.equals(this.mKeyId, other.mKeyId)
                && Arrays.equals(this.mKey, other.mKey);
    }

    @Override
    public int hashCode() {
        // Mixes the same seven fields that equals compares, with the key hashed by content, so
        // equal objects get equal hashes.
        final int prime = 31;
        int result = 17;
        result = prime * result + Objects.hashCode(mState);
        result = prime * result + Objects.hashCode(mFlags);
        result = prime * result + Integer.hashCode(mVersion);
        result = prime * result + Objects.hashCode(mCounter);
        result = prime * result + Objects.hashCode(mUserId);
        result = prime * result + Objects.hashCode(mKeyId);
        result = prime * result + Arrays.hashCode(mKey);
        return result;
    }

    @Override
    public String toString() {
        // Flags, counter, user id and key id are dereferenced here, so a null flags or user id
        // passed to create makes toString throw; the key is rendered through HexUtils.
        return "NfcTagInfo{" +
                "TagState=" + mState +
                "," + "Version=" + mVersion +
                "," + "Flags=" + mFlags.toString() +
                "," + "Counter=" + mCounter.toString() +
                "," + "UserId=" + mUserId.getString() +
                "," + "KeyId=" + mKeyId.toString() +
                "," + "PrivateKey=" + HexUtils.byteArrayToHexString(mKey, false) +
                "}";
    }

    /**
     * Android looks up this field to rebuild instances; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Creator<NfcTagInfo> CREATOR = new Creator<NfcTagInfo>() {
        @Override
        public NfcTagInfo createFromParcel(Parcel in) {
            return new NfcTagInfo(in);
        }

        @Override
        public NfcTagInfo[] newArray(int size) {
            return new NfcTagInfo[size];
        }
    };
}
