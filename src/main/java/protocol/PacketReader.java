package protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads framed packets (RemoteConnection's non-protobuf mode).
 */
public final class PacketReader {
    private PacketReader() {
    }

    /**
     * Reads one packet into buffer.
     *
     * @return the packet's size, -5 at the end of the stream, or another negative error code
     */
    public static int readPacket(InputStream in, byte[] buffer) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }
}
