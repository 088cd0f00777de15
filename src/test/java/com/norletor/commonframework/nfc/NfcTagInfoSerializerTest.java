/*
 * Checks that NfcTagInfoSerializer round-trips an NfcTagInfo through bytes, that a zero CRC
 * decodes as a blank tag, that one flipped byte fails CRC32, and that NfcTagInfo round-trips
 * through a Parcel. sample builds a fresh, equal info on each call.
 */
package com.norletor.commonframework.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.norletor.commonframework.nfc.api.NfcTagInfo;
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags;
import com.norletor.commonframework.nfc.api.NfcTagInfoState;
import com.norletor.commonframework.nfc.api.NfcUserId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NfcTagInfoSerializerTest {

    private static NfcTagInfo sample() {
        // The user id is 5 bytes and the key is 3, which the length check below adds to the 44
        // fixed bytes.
        return NfcTagInfo.create(NfcTagInfoFlags.create(0x12, 0x34), 1, new UUID(1, 2),
                NfcUserId.create("alice".getBytes(StandardCharsets.UTF_8)), new UUID(3, 4), new byte[] {1, 2, (byte) 0xab});
    }

    @Test
    public void encodesAndDecodesBack() {
        byte[] bytes = NfcTagInfoSerializer.toByteArray(sample());

        // 44 + 5 + 3 = 52 bytes, padded by a full 4.
        assertEquals(56, bytes.length);
        assertEquals(sample(), NfcTagInfoSerializer.fromByteArray(bytes));
    }

    @Test
    public void zeroCrcReadsAsBlankTag() {
        // 48 zero bytes carry a zero CRC field, which decodes to the Blank state instead of
        // failing the check.
        assertEquals(NfcTagInfo.create(NfcTagInfoState.Blank), NfcTagInfoSerializer.fromByteArray(new byte[48]));
    }

    @Test
    public void damagedByteFailsTheCrc() {
        byte[] bytes = NfcTagInfoSerializer.toByteArray(sample());
        // Flipping the low bit of one byte must make the decoder reject the data and name CRC32 in
        // the message.
        bytes[46] ^= 1;

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> NfcTagInfoSerializer.fromByteArray(bytes));
        assertTrue(e.getMessage(), e.getMessage().contains("CRC32"));
    }

    @Test
    public void travelsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(sample(), 0);
        parcel.setDataPosition(0);

        NfcTagInfo info = parcel.readParcelable(NfcTagInfo.class.getClassLoader());
        assertEquals(sample(), info);
        // toString prints the user id as text and the key as lower-case hex, so 1, 2, 0xab gives
        // 0102ab.
        assertTrue(info.toString(), info.toString().contains("UserId=alice,") && info.toString().contains("PrivateKey=0102ab}"));
    }
}
