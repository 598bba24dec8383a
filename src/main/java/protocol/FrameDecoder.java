package protocol;

import com.google.protobuf.InvalidProtocolBufferException;

import h.p.o.l.o.eriw.fubotorp.RemoteProto;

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
        RemoteProto.RemoteMessage message;
        try {
            message = RemoteProto.RemoteMessage.parseFrom(packet);
        } catch (InvalidProtocolBufferException e) {
            return -1;
        }
        if (message.hasRemotePingRequest()) {
            sink.onPing();
        }
        return 0;
    }
}
