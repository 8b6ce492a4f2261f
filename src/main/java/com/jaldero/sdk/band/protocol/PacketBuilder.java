/*
 * Encodes numbered commands into frames of 0x68, type, length low, length high, payload, checksum,
 * 0x16, the layout FrameParser decodes. buildCommand maps each command number to a type byte and a
 * payload, which is either the caller's extension or one built here, and buildPacket frames it.
 * The command numbers are the same set that DelayCalculator.baseDelayFor lists, so a new command
 * belongs in both.
 */
package com.jaldero.sdk.band.protocol;

public class PacketBuilder {

    /**
     * src must hold at least len bytes; with len 0 it is never read, which is why command 10 can
     * pass null. Example: type 0x06 and payload {0x01} give 68 06 01 00 01 70 16, where 0x70 is
     * 0x68+0x06+0x01+0x00+0x01.
     */
    private static byte[] buildPacket(byte type, int len , byte[] src) {
        byte[] dest = new byte[ len  + 6];
        int sum = 0;
        int tailIndex = len + 4;
        for (int i = 0; i < dest.length; i++) {
            if ( i == 0 ) {
                dest[ 0 ] = (byte) 0x68;
                sum += dest[ 0 ];
            }
            else if ( i == 1 ) {
                dest[ 1 ] = type;
                sum += dest[ 1 ];
            }
            else if ( i == 2 ) {
                dest[ 2 ] = (byte) ( len & 0xFF );
                sum += dest[ 2 ];
            }
            else if ( i == 3 ) {
                dest[ 3 ] = (byte) ( ( len >> 8 ) & 0xFF );
                sum += dest[ 3 ];
            }
            else if ( i >= 4 && i < tailIndex ) {
                dest[ i ] = src[ i - 4 ];
                sum += dest[ i ];
            }
            else if ( i == tailIndex ) {
                // check sum
                dest[ i ] = (byte) ( sum % 256 );
            }
            else if ( i == tailIndex + 1 ) {
                dest[ tailIndex + 1 ] = 0x16;
            }
        }
        return dest;
    }

    /**
     * Commands that use extension need it non-null, since its length is read; the others ignore
     * it. An unknown command returns the single byte 0x08 rather than a frame.
     */
    public static byte[] buildCommand(int command, byte[] extension) {
        byte[] buf;
        switch (command) {
            case 1:
            case 2:
            case 3:
                buf = buildPacket((byte)0x02, extension.length, extension);
                break;
            case 11:
                buf = buildPacket((byte)0x04, extension.length, extension);
                break;
            case 12:
                buf = buildPacket((byte)0x05, extension.length, extension);
                break;
            case 30:
                // Seconds since the epoch plus 3600*8, an eight-hour offset, truncated to int and
                // sent as four little-endian bytes.
                long time = System.currentTimeMillis() / 1000 + 3600 * 8;
                byte[] timeBytes = ByteUtils.intToBytes((int)time);
                buf = buildPacket((byte)0x20, timeBytes.length, timeBytes);
                break;
            case 10:
                buf = buildPacket((byte)0x03, 0, null);
                break;
            case 13:
                // Commands 13, 14 and 15 share type 0x06 and differ only in the one-byte payload
                // 0x00, 0x01 or 0x02.
                byte[] todaySteps = new byte[1];
                todaySteps[0] = 0x00;
                buf = buildPacket((byte)0x06, todaySteps.length, todaySteps);
                break;
            case 14:
                byte[] startHeartRate = new byte[1];
                startHeartRate[0] = 0x01;
                buf = buildPacket((byte)0x06, startHeartRate.length, startHeartRate);
                break;
            case 15:
                byte[] stopHeartRate = new byte[1];
                stopHeartRate[0] = 0x02;
                buf = buildPacket((byte)0x06, stopHeartRate.length, stopHeartRate);
                break;
            case 20:
                byte[] findWatch = new byte[1];
                findWatch[0] = 0x00;
                buf = buildPacket((byte)0x13, findWatch.length, findWatch);
                break;
            case 21:
                byte[] stopFindWatch = new byte[1];
                stopFindWatch[0] = 0x01;
                buf = buildPacket((byte)0x13, stopFindWatch.length, stopFindWatch);
                break;
            case 25:
                buf = buildPacket((byte)0x14, extension.length, extension);
                break;
            case 40:
                // The payload is day, month and year minus 2000 from TimeUtils, followed by 0x02;
                // command 41 does the same with yesterday's date.
                byte[] today = new byte[4];
                byte[] todayDate = TimeUtils.todayDate();
                System.arraycopy(todayDate, 0, today, 0, 3);
                today[3] = 0x02;
                buf = buildPacket((byte)0x26, today.length, today);
                break;
            case 41:
                byte[] yesterday = new byte[4];
                byte[] yesterdayDate = TimeUtils.yesterdayDate();
                System.arraycopy(yesterdayDate, 0, yesterday, 0, 3);
                yesterday[3] = 0x02;
                buf = buildPacket((byte)0x26, yesterday.length, yesterday);
                break;
            case 42:
                buf = buildPacket((byte)0x26, extension.length, extension);
                break;
            case 100:
                buf = buildPacket((byte)0x26, extension.length, extension);
                break;
            case 50:
                buf = buildPacket((byte)0x2A, extension.length, extension);
                break;
            case 105:
                buf = buildPacket((byte)0x2A, extension.length, extension);
                break;
            case 107:
                buf = buildPacket((byte)0x2D, extension.length, extension);
                break;
            case 110:
                buf = buildPacket((byte)0x33, extension.length, extension);
                break;
            default:
                buf = new byte[1];
                buf[0] = 0x08;
        }
        return buf;
    }
}
