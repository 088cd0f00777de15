package com.norletor.commonframework.util;

public final class HexUtils {

    private HexUtils() {
    }

    /**
     * Two hex digits a byte, in upper case when upperCase is set: {0x0a, 0xff} gives "0aff".
     */
    public static String byteArrayToHexString(byte[] bytes, boolean upperCase) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
        }
        return builder.toString();
    }
}
