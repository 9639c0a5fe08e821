package x1;

import java.nio.ByteBuffer;

/**
 * Stand-in for the USB serial library's buffers (the library is not served): the buffer that a
 * read request fills, and in j_3 the write buffer (e0.c_2) that the writer thread drains.
 */
public class a_2 {
    public final Object j_3 = new e0.c_2();
    private final ByteBuffer mRead = ByteBuffer.allocate(16384);

    /**
     * The read buffer, emptied for the next read request.
     */
    public ByteBuffer G() {
        mRead.clear();
        return mRead;
    }

    /**
     * The bytes that the last read request put into the read buffer; empty while it has none.
     */
    byte[] received() {
        byte[] data = new byte[mRead.position()];
        if (data.length > 0) {
            mRead.flip();
            mRead.get(data);
        }
        return data;
    }
}
