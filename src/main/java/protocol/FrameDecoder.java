package protocol;

/**
 * Decodes one framed packet (RemoteConnection's non-protobuf mode) and reports its events to the
 * sink.
 */
public class FrameDecoder {
    private final ImeEventSink sink;

    public FrameDecoder(ImeEventSink sink) {
        this.sink = sink;
    }

    /**
     * @return 0 or more when the packet was decoded, a negative protocol error code otherwise
     */
    public int decode(byte[] packet) {
        throw new UnsupportedOperationException("issue 5");
    }
}
