/*
 * Converts an NFC tag record to and from a binary layout: CRC32 at bytes 0–3, a length word at
 * 4–7, version and flags at 8–11, a counter UUID at 12–27, a key-id UUID at 28–43, then the user
 * id and the key. toByteArray validates sizes, lays out the fields and writes the CRC last.
 * fromByteArray checks lengths, the CRC, the version and the reserved byte before building the
 * record. The checksum and both UUID halves are stored big-endian.
 */
package com.norletor.commonframework.nfc;

import android.util.Log;

import com.norletor.commonframework.nfc.api.NfcTagInfo;
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags;
import com.norletor.commonframework.nfc.api.NfcTagInfoState;
import com.norletor.commonframework.nfc.api.NfcUserId;
import com.norletor.commonframework.util.HexUtils;

import java.util.UUID;
import java.util.zip.CRC32;

public final class NfcTagInfoSerializer {

	private static final String TAG = "NFCTagInfoSerializer";

	// Offsets in bytes
	private static final int OFF_CRC32 = 0;
	/**
	 * Bytes 4–5 hold the aligned total size low byte first, byte 6 the user id length and byte 7
	 * the key length, so each of those lengths is limited to 255.
	 */
	private static final int OFF_FLOAT_LEN = 4;
	private static final int OFF_FLAG_VER = 8;
	private static final int OFF_COUNTER = 12;
	private static final int OFF_KEYID = 28;
	/**
	 * The CRC starts at the key id, so the header bytes 4–11 and the counter at 12–27 lie outside
	 * it and can change without affecting the stored checksum.
	 */
	private static final int OFF_CRC32_DATA = OFF_KEYID;
	private static final int OFF_FLOAT = 44;

	private static final int MAX_DATA_SIZE = 312;

	private NfcTagInfoSerializer() {
		// do nothing
	}

	public static byte[] toByteArray(NfcTagInfo tagInfo) {

		byte[] keyBuf = tagInfo.getKey();
		byte[] userIdBuf = tagInfo.getUserId().getBytes();
		// Example: the 44 header bytes plus a 6-byte user id and a 16-byte key give 66; 66 % 4 is
		// 2, so the aligned size is 68. A size already a multiple of 4, such as 64, still grows to
		// 68.
		int dataSize = OFF_FLOAT + keyBuf.length + userIdBuf.length;
		int dataSizeAligned = dataSize + (4 - dataSize % 4);

		if (dataSizeAligned > MAX_DATA_SIZE) {
			throw new IllegalArgumentException("Nfc tag data could not be bigger than: " + MAX_DATA_SIZE);
		}

		Log.d(TAG, "toByteArray: dataSizeAligned=" + dataSizeAligned);

		if (userIdBuf.length > 0xff) {
			throw new IllegalArgumentException("UserId length cannot be bigger than: " + 0xff);
		}

		if (keyBuf.length > 0xff) {
			throw new IllegalArgumentException("Key length cannot be bigger than: " + 0xff);
		}

		NfcTagInfoFlags flags = tagInfo.getFlags();
		// Each flag set occupies one byte of the version word, so values above 255 are refused
		// rather than truncated.
		if (flags.getHardwareFlags() > 0xff) {
			throw new IllegalArgumentException("The hardware flags should fit in: 0xff");
		}

		if (flags.getUserFlags() > 0xff) {
			throw new IllegalArgumentException("The user flags should fit in: 0xff");
		}

		byte[] out = new byte[dataSizeAligned];

		if (tagInfo.getVersion() != 1) {
			throw new IllegalArgumentException("Version should be 1");
		}

		out[OFF_FLAG_VER] = (byte) (tagInfo.getVersion() & 0xff);
		out[OFF_FLAG_VER + 1] = (byte) (flags.getHardwareFlags() & 0xff);
		out[OFF_FLAG_VER + 2] = 0;
		out[OFF_FLAG_VER + 3] = (byte) (flags.getUserFlags() & 0xff);
		out[OFF_FLOAT_LEN] = (byte) (dataSizeAligned & 0xff);
		out[OFF_FLOAT_LEN + 1] = (byte) ((dataSizeAligned >> 8) & 0xff);
		out[OFF_FLOAT_LEN + 2] = (byte) (userIdBuf.length & 0xff);
		out[OFF_FLOAT_LEN + 3] = (byte) (keyBuf.length & 0xff);

		byte[] uuidBuf = UUIDToBytes(tagInfo.getCounter());
		System.arraycopy(uuidBuf, 0, out, OFF_COUNTER, uuidBuf.length);

		uuidBuf = UUIDToBytes(tagInfo.getKeyId());
		System.arraycopy(uuidBuf, 0, out, OFF_KEYID, uuidBuf.length);

		System.arraycopy(userIdBuf, 0, out, OFF_FLOAT, userIdBuf.length);
		System.arraycopy(keyBuf, 0, out, OFF_FLOAT + userIdBuf.length, keyBuf.length);

		// The checksum runs from the key id through the last key byte, excluding the padding: in
		// the 68-byte example it covers 38 bytes, 28 through 65.
		int offset = OFF_CRC32_DATA;
		int len = dataSize - offset;

		CRC32 crc32 = new CRC32();
		try {
			crc32.update(out, offset, len);
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		byte[] checkSumBuf = checksumToBytes(crc32.getValue());
		// Written last because it depends on every byte in the covered region being final.
		System.arraycopy(checkSumBuf, 0, out, OFF_CRC32, checkSumBuf.length);

		Log.d(TAG, "toByteArray: dataSize=" + len + " checkSumLong=0x" + Long.toHexString(crc32.getValue())
				+ " checkSumBytes=" + HexUtils.byteArrayToHexString(checkSumBuf, false));

		return out;
	}

	public static NfcTagInfo fromByteArray(byte[] inBuf) {
		if (inBuf.length < OFF_FLOAT) {
			throw new IllegalArgumentException("data is too small. Min len is: " + OFF_FLOAT);
		}

		long checkSum = bytesToChecksum(inBuf);

		// An all-zero checksum field is read as a blank tag, and the method returns before any
		// other field is examined.
		if (checkSum == 0) {
			return NfcTagInfo.create(NfcTagInfoState.Blank);
		}

		int dataSizeAligned = ((inBuf[OFF_FLOAT_LEN + 1] & 0xff) << 8 | (inBuf[OFF_FLOAT_LEN] & 0xff));
		Log.d(TAG, "fromByteArray: dataSizeAligned=" + dataSizeAligned);

		if (dataSizeAligned > inBuf.length) {
			throw new IllegalArgumentException("The application data len is: " + dataSizeAligned
					+ " but the read data len is: " + inBuf.length);
		}

		// Size of the checksummed region starting at OFF_CRC32_DATA
		int dataSize = (OFF_FLOAT - OFF_CRC32_DATA) + (inBuf[OFF_FLOAT_LEN + 2] & 0xff) + (inBuf[OFF_FLOAT_LEN + 3] & 0xff);

		// Example: lengths 6 and 16 give dataSize 38, so at least 66 bytes must be present for the
		// CRC range 28–65.
		if (OFF_CRC32_DATA + dataSize > inBuf.length) {
			throw new IllegalArgumentException("The calculated data len eqauls to " + dataSize
					+ " but the received data is " + inBuf.length);
		}

		Log.d(TAG, "fromByteArray: dataSize=" + dataSize + " checkSum=0x" + Long.toHexString(checkSum));

		CRC32 crc32 = new CRC32();
		try {
			crc32.update(inBuf, OFF_CRC32_DATA, dataSize);
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		// getValue returns the unsigned 32-bit CRC in a long, and bytesToChecksum also yields a
		// non-negative long, so the two compare directly.
		if (checkSum != crc32.getValue()) {
			throw new IllegalArgumentException("The calculated CRC32 is " + crc32.getValue()
					+ " but the CRC32 in the buffer is " + checkSum);
		}

		// Byte 8
		int version = inBuf[OFF_FLAG_VER] & 0xff;
		// Byte 9
		int hardwareFlags = inBuf[OFF_FLAG_VER + 1] & 0xff;

		// Byte 10 is RFU( Reserved for Future Use ), 0
		int reserved = inBuf[OFF_FLAG_VER + 2] & 0xff;
		//Byte 11 is app flag
		int userFlags = inBuf[OFF_FLAG_VER + 3] & 0xff;

		NfcTagInfoFlags tagFlags = NfcTagInfoFlags.create(userFlags, hardwareFlags);

		if (version != 1) {
			throw new IllegalArgumentException("The version " + version + " is not supported");
		}
		if (reserved != 0) {
			throw new IllegalArgumentException("The reserved field is non zero");
		}
		// Bytes 12-27
		byte[] counterBytes = new byte[16];
		System.arraycopy(inBuf, OFF_COUNTER, counterBytes, 0, counterBytes.length);
		UUID counterUUID = bytesToUUID(counterBytes);

		// Bytes 28-43
		byte[] keyIdBytes = new byte[16];
		System.arraycopy(inBuf, OFF_KEYID, keyIdBytes, 0, keyIdBytes.length);
		UUID keyIdUUID = bytesToUUID(keyIdBytes);

		// User id bytes start at 44
		byte[] dataBytes = new byte[inBuf[OFF_FLOAT_LEN + 2] & 0xff];
		System.arraycopy(inBuf, OFF_FLOAT, dataBytes, 0, dataBytes.length);
		NfcUserId nfcUserId = NfcUserId.create(dataBytes);

		// Key bytes follow the user id
		byte[] keyBytes = new byte[inBuf[OFF_FLOAT_LEN + 3] & 0xff];
		// The key starts right after the user id, at 44 plus its length; both slices lie inside
		// the range already bounds-checked above.
		System.arraycopy(inBuf, OFF_FLOAT + (inBuf[OFF_FLOAT_LEN + 2] & 0xff), keyBytes, 0, keyBytes.length);

		return NfcTagInfo.create(tagFlags, version, counterUUID, nfcUserId, keyIdUUID, keyBytes);
	}

	public static int getCounterOffset(){
		return OFF_COUNTER;
	}

	public static byte[] computeCRC32(byte[] bytes) {

		CRC32 crc32 = new CRC32();

		try {
			crc32.update(bytes, 0, bytes.length);
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		return checksumToBytes(crc32.getValue());
	}

	/**
	 * The most significant bits fill bytes 0–7 and the least significant fill bytes 8–15, each
	 * with its highest byte first.
	 */
	public static byte[] UUIDToBytes(UUID uuid) {
		byte[] out = new byte[16];

		long uuidVal = uuid.getMostSignificantBits();
		for (int i = 7; i >= 0; i--) {
			out[i] = (byte) (0xFF & uuidVal);
			uuidVal >>= 8;
		}

		uuidVal = uuid.getLeastSignificantBits();
		for (int i = 15; i >= 8; i--) {
			out[i] = (byte) (0xFF & uuidVal);
			uuidVal >>= 8;
		}

		return out;
	}

	/**
	 * Inverse of UUIDToBytes: each byte is shifted in from the right, so bytes 0–7 become the high
	 * half and bytes 8–15 the low half.
	 */
	private static UUID bytesToUUID(byte[] buf) {
		long msb = 0;
		long lsb = 0;

		for (int i = 0; i < 8; i++) {
			msb = (msb << 8) | (buf[i] & 0xff);
		}

		for (int i = 8; i < 16; i++) {
			lsb = (lsb << 8) | (buf[i] & 0xff);
		}

		return new UUID(msb, lsb);
	}

	private static byte[] checksumToBytes(long checkSum) {
		byte[] out = new byte[4];

		long cs = checkSum;
		for (int i = 3; i >= 0; i--) {
			out[i] = (byte) (0xFF & cs);
			cs >>= 8;
		}

		return out;
	}

	/**
	 * Reads bytes 0–3 big-endian; the result is never negative, since only 32 bits are assembled
	 * into a long.
	 */
	private static long bytesToChecksum(byte[] buf) {
		long result = 0;

		for (int i =0; i < 4; i++) {
			result = (result << 8) | (buf[i] & 0xff);
		}

		return result;
	}
}
