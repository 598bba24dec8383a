package protocol;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads framed packets (RemoteConnection's non-protobuf mode).
 */
public final class PacketReader {
    static final int END_OF_STREAM = -5;
    static final int TOO_LARGE = -2;

    private PacketReader() {
    }

    /**
     * Reads one packet into buffer.
     *
     * @return the packet's size, -5 at the end of the stream, or another negative error code
     */
    public static int readPacket(InputStream in, byte[] buffer) throws IOException {
        // A packet is its length as a varint, then that many bytes.
        int first = in.read();
        if (first == -1) {
            return END_OF_STREAM;
        }
        int size = CodedInputStream.readRawVarint32(first, in);
        // A packet larger than the buffer is read past, so the next one starts in step.
        for (int read = 0; read < size; ) {
            int n = in.read(buffer, read % buffer.length, Math.min(size - read, buffer.length - read % buffer.length));
            if (n == -1) {
                return END_OF_STREAM;
            }
            read += n;
        }
        return size <= buffer.length ? size : TOO_LARGE;
    }
}
