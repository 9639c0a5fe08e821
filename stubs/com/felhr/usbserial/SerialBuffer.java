package com.felhr.usbserial;

import java.nio.ByteBuffer;

/**
 * Stand-in for the USB serial library's buffers (the library is not served): the buffer that a
 * read request fills, and the write buffer that the writer thread drains.
 */
public class SerialBuffer {
    public static final int DEFAULT_READ_BUFFER_SIZE = 16384;

    public final SynchronizedBuffer writeBuffer = new SynchronizedBuffer();
    private final ByteBuffer mRead = ByteBuffer.allocate(DEFAULT_READ_BUFFER_SIZE);

    /**
     * The read buffer, emptied for the next read request.
     */
    public ByteBuffer getReadBuffer() {
        mRead.clear();
        return mRead;
    }

    /**
     * The bytes that the last read request put into the read buffer; empty while it has none.
     */
    byte[] getDataReceived() {
        byte[] data = new byte[mRead.position()];
        if (data.length > 0) {
            mRead.flip();
            mRead.get(data);
        }
        return data;
    }

    /**
     * The write buffer. Writers append to buffer and notify this object, whose monitor guards
     * buffer; the device's writer thread sends what buffer holds.
     */
    public static class SynchronizedBuffer {
        public final okio.Buffer buffer = new okio.Buffer();
    }
}
