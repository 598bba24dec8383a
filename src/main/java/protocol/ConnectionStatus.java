/*
 * Prebuilds the wire bytes of a remote message that holds only an empty ping response, framed by
 * delimited so that they can be written unchanged every time.
 */
package protocol;

import com.google.protobuf.MessageLite;

import h.p.o.l.o.eriw.fubotorp.RemoteProto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Ready-made packets for RemoteConnection.sendPacket.
 */
public final class ConnectionStatus {
    /**
     * A RemoteMessage with an empty remote_ping_response, preceded by its length as a varint.
     */
    public static final byte[] pingResponse = delimited(RemoteProto.RemoteMessage.newBuilder()
            .setRemotePingResponse(RemoteProto.RemotePingResponse.getDefaultInstance())
            .build());

    private ConnectionStatus() {
    }

    private static byte[] delimited(MessageLite message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            message.writeDelimitedTo(out);
        } catch (IOException e) {
            // Writing into a byte array stream does not fail in practice, so the checked exception
            // is rethrown unchecked; here it would abort the class's initialization.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
