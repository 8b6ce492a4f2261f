/*
 * Converts between little-endian byte sequences and ints, reads a frame's two-byte length field
 * and renders bytes as spaced hex for logs.
 */
package com.jaldero.sdk.band.protocol;

public class ByteUtils {

    public static int readIntAt(byte[] b, int index) {
        // Bytes are little-endian; shifting left 24 then unsigned right 8 places b[index+2] in
        // bits 16-23 without sign extension. index+3 must lie within the array.
        return (b[index] & 0xFF) | (b[index+1] << 8 & 0xFF00) | (b[index+2] << 24 >>> 8) | (b[index+3] << 24);
    }

    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xFF);
        b[1] = (byte) (n >> 8 & 0xFF);
        b[2] = (byte) (n >> 16 & 0xFF);
        b[3] = (byte) (n >>> 24);
        return b;
    }

    public static int readLength(byte[] src) {
        if ( src != null && src.length >= 6)
            return ( src[3] << 8 & 0xFF00 ) | ( src[2] & 0xFF );
        return 0;
    }

    public static String bytesToHex(byte[] bytes) {
        String hexString = "";
        if (bytes != null && bytes.length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (byte aByte : bytes) {
                String hex = Integer.toHexString(aByte & 0xFF);
                if (hex.length() == 1) {
                    stringBuilder.append("0").append(hex).append(" ");
                } else {
                    stringBuilder.append(hex).append(" ");
                }
            }
            hexString = stringBuilder.toString();
        }
        return hexString;
    }
}
