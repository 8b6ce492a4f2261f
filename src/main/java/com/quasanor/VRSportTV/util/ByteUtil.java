/*
 * Converts between ints and four-byte arrays, and hands the reversed and hex forms to ByteUtils.
 */
package com.quasanor.VRSportTV.util;

import com.jaldero.sdk.band.protocol.ByteUtils;

/**
 * Four-byte ints for the sensors' keys and counts, big-endian unless the name says otherwise.
 */
public class ByteUtil {

    public static int bytesToInt(byte[] b) {
        // Masking with 0xFF stops sign extension: {0, 0, 1, 2} gives 258, and a leading 0x80 gives
        // a negative int. Only the first four bytes are read; shorter arrays throw
        // ArrayIndexOutOfBoundsException.
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    public static byte[] intToBytes(int n) {
        // 258 gives {0, 0, 1, 2}; each cast keeps the low byte of its shift.
        return new byte[]{(byte) (n >>> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    public static byte[] intToBytesReversed(int n) {
        return ByteUtils.intToBytes(n);
    }

    public static String bytesToString(byte[] bytes) {
        return ByteUtils.bytesToHex(bytes);
    }
}
