/*
 * Reassembles frames of the form 0x68, type, two-byte little-endian length, payload, checksum,
 * 0x16 from chunks fed in any size. feed appends bytes to a circular buffer, then rescans from
 * readIndex, copying a candidate frame into headBuffer. A complete frame with the right tail goes
 * to dispatchFrame, which checks the checksum and hands the whole frame to the listener.
 * Unfinished frames stay in the ring and are rescanned on the next feed.
 */
package com.jaldero.sdk.band.protocol;

public class FrameParser {
    public interface Listener {
        void onFrame(byte[] data);
    }

    private static final byte MESSAGE_HEAD = (byte) 0x68;
    private static final byte MESSAGE_TAIL = (byte) 0x16;

    private static final int BUFFER_SIZE = 8 * 1024;
    private static final int MESSAGE_MAX_LEN = 1000;

    /**
     * readIndex marks the oldest unconsumed byte and writeIndex the next free slot; they are equal
     * only when the ring is empty.
     */
    private byte[] ringBuffer;
    /**
     * Holds at most MESSAGE_MAX_LEN bytes of the current candidate, because longer declared
     * lengths are rejected before filling.
     */
    private byte[] headBuffer;

    private int writeIndex;
    private int readIndex;

    private Listener listener;

    public FrameParser() {
        ringBuffer = new byte[BUFFER_SIZE];
        headBuffer = new byte[1024];

        writeIndex = 0;
        readIndex = 0;
    }

    private int combineBytes(byte b1, byte b2) {
        return (b1 & 0xFF) + ((b2 & 0xFF)<<8);
    }

    /**
     * Copies dest.length bytes and sums all but the last two (checksum and tail); sum is a byte,
     * so it wraps and stays within -128..127, where % 0xFF leaves it unchanged.
     */
    private boolean copyAndVerify(byte[] src, byte[] dest) {
        int checksumIndex = dest.length - 2;
        int tailIndex = dest.length - 1;
        byte sum = 0x00;
        for (int i = 0; i < dest.length; i++) {
            dest[i] = src[i];
            if ( i != checksumIndex && i != tailIndex )
                sum += src[i];
        }
        // The stored checksum is the low eight bits of the sum of all bytes before it, as
        // PacketBuilder writes it.
        return (sum%0xFF) == dest[dest.length-2];
    }

    private void dispatchFrame(byte[] src) {

        int dataLen = combineBytes(src[2], src[3]);
        if ( dataLen > MESSAGE_MAX_LEN || src.length < dataLen )
            return;

        byte[] dataBuffer = new byte[dataLen+2];
        byte[] msgBuffer = new byte[dataLen+6];
        if ( copyAndVerify(src, msgBuffer) ) {
            System.arraycopy(src, 0, msgBuffer, 0, msgBuffer.length);
            System.arraycopy(msgBuffer, 4, dataBuffer, 0, dataBuffer.length);
            // The listener receives the full frame from head to tail, not only the payload, and
            // the call runs inside feed's lock.
            if ( listener != null ) listener.onFrame(msgBuffer);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void feed(byte[] data) {

        for (byte dt : data) {
            ringBuffer[writeIndex] = dt;
            writeIndex = (writeIndex + 1) % BUFFER_SIZE;
            // When the ring is full the oldest unread byte is dropped, so at most BUFFER_SIZE-1
            // bytes wait unread.
            if ( writeIndex == readIndex) {
                readIndex = (readIndex + 1) % BUFFER_SIZE;
            }
        }

        boolean dataUnitStart = false;
        int dataLength = 0;
        int headLength = 6; // min

        int i = readIndex;
        while (true) {
            if (i == writeIndex)
                break;

            if (ringBuffer[i] == MESSAGE_HEAD && !dataUnitStart) {
                // data unit start
                dataUnitStart = true;
                headLength = 6;
                dataLength = 0;
            }

            // cache data unit
            if (dataUnitStart)
                headBuffer[dataLength++] = ringBuffer[i];

            // judge length
            if (dataLength == 4) {
                int len = combineBytes(headBuffer[2], headBuffer[3]);
                // Adds the head, type, two length bytes, checksum and tail: a payload length of 1
                // gives a 7-byte frame.
                headLength = len + 4 + 2;
                if ( headLength > MESSAGE_MAX_LEN ) {
                    readIndex = (readIndex+1) % BUFFER_SIZE;
                    i = readIndex;
                    dataLength = 0;
                    dataUnitStart = false;
                    continue;
                }
            }

            // check tail
            if (dataUnitStart && dataLength == headLength) {
                // With a wrong tail the candidate is discarded by advancing readIndex one byte and
                // rescanning from there.
                if (ringBuffer[i] == MESSAGE_TAIL) {
                    readIndex = (i+1) % BUFFER_SIZE;
                    i = readIndex;
                    dispatchFrame(headBuffer);
                }
                else {
                    readIndex = (readIndex+1) % BUFFER_SIZE;
                    i = readIndex;
                }
                dataUnitStart = false;
                dataLength = 0;
                continue;
            }

            i = (i+1) % BUFFER_SIZE;
        }
    }
}
