package remote.pairing;

import com.google.protobuf.ByteString;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import remote.pairing.PairingProto.OuterMessage;
import remote.pairing.PairingProto.OuterMessage.MessageType;
import remote.pairing.PairingProto.PairingEncoding;
import security.KeyStoreProvider;

/**
 * One pairing with a TV on its pairing port (Android TV Remote v2): request, options and
 * configuration make the TV show a 6-character hex code; the secret made from that code and both
 * certificates' public keys makes the TV trust the phone's certificate. Calls block.
 */
public class PairingSession implements Closeable {
    private static final PairingEncoding HEX_6 = PairingEncoding.newBuilder()
            .setType(PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL).setSymbolLength(6).build();

    private final KeyStoreProvider keyStore;
    private final InetAddress address;
    private final int port;
    private volatile SSLSocket socket;
    private volatile boolean closed;
    private RSAPublicKey clientKey;
    private RSAPublicKey serverKey;
    private InputStream in;
    private OutputStream out;

    public PairingSession(KeyStoreProvider keyStore, InetAddress address, int port) {
        this.keyStore = keyStore;
        this.address = address;
        this.port = port;
    }

    /**
     * Connects and runs the exchange up to the point where the TV shows its code.
     */
    public void start(String serviceName, String clientName) throws GeneralSecurityException, IOException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyStore.getKeyManagers(), keyStore.getTrustManagers(), new SecureRandom());
        socket = (SSLSocket) context.getSocketFactory().createSocket(address, port);
        if (closed) {
            close();
            throw new IOException("Pairing cancelled");
        }
        socket.startHandshake();
        clientKey = (RSAPublicKey) keyStore.getCertificate().getPublicKey();
        serverKey = (RSAPublicKey) socket.getSession().getPeerCertificates()[0].getPublicKey();
        in = socket.getInputStream();
        out = socket.getOutputStream();
        exchange(OuterMessage.newBuilder().setType(MessageType.MESSAGE_TYPE_PAIRING_REQUEST)
                .setPairingRequest(PairingProto.PairingRequest.newBuilder()
                        .setServiceName(serviceName).setClientName(clientName)), MessageType.MESSAGE_TYPE_PAIRING_REQUEST_ACK);
        exchange(OuterMessage.newBuilder().setType(MessageType.MESSAGE_TYPE_OPTIONS)
                .setOptions(PairingProto.PairingOption.newBuilder().addInputEncodings(HEX_6)
                        .setPreferredRole(PairingProto.RoleType.ROLE_TYPE_INPUT)), MessageType.MESSAGE_TYPE_OPTIONS);
        exchange(OuterMessage.newBuilder().setType(MessageType.MESSAGE_TYPE_CONFIGURATION)
                .setConfiguration(PairingProto.PairingConfiguration.newBuilder().setEncoding(HEX_6)
                        .setClientRole(PairingProto.RoleType.ROLE_TYPE_INPUT)), MessageType.MESSAGE_TYPE_CONFIGURATION_ACK);
    }

    /**
     * The secret for the code the TV shows, or null when the code fails its check (mistyped).
     */
    public byte[] secretFor(String code) {
        return secret(clientKey, serverKey, code);
    }

    /**
     * Sends the secret; returns normally once the TV has accepted it.
     */
    public void sendSecret(byte[] secret) throws IOException {
        exchange(OuterMessage.newBuilder().setType(MessageType.MESSAGE_TYPE_SECRET)
                .setSecret(PairingProto.PairingSecret.newBuilder().setSecret(ByteString.copyFrom(secret))),
                MessageType.MESSAGE_TYPE_SECRET_ACK);
    }

    /**
     * Ends the pairing; a call blocked on the TV then fails.
     */
    @Override
    public void close() {
        closed = true;
        SSLSocket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * SHA-256 over the client's modulus and exponent, the server's modulus and exponent, then the
     * code's last 4 hex characters as 2 bytes. The code's first 2 hex characters must equal the
     * hash's first byte. Null when they don't, or when the code is not 6 hex characters.
     */
    public static byte[] secret(RSAPublicKey client, RSAPublicKey server, String code) {
        code = code.trim();
        if (code.length() != 6) {
            return null;
        }
        int check;
        byte[] nonce = new byte[2];
        try {
            check = Integer.parseInt(code.substring(0, 2), 16);
            nonce[0] = (byte) Integer.parseInt(code.substring(2, 4), 16);
            nonce[1] = (byte) Integer.parseInt(code.substring(4, 6), 16);
        } catch (NumberFormatException e) {
            return null;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        digest.update(unsigned(client.getModulus()));
        digest.update(unsigned(client.getPublicExponent()));
        digest.update(unsigned(server.getModulus()));
        digest.update(unsigned(server.getPublicExponent()));
        digest.update(nonce);
        byte[] hash = digest.digest();
        return (hash[0] & 0xff) == check ? hash : null;
    }

    /** The number's big-endian bytes without the sign byte BigInteger may put in front. */
    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private void exchange(OuterMessage.Builder message, MessageType expected) throws IOException {
        message.setProtocolVersion(2).setStatus(OuterMessage.Status.STATUS_OK).build().writeDelimitedTo(out);
        out.flush();
        OuterMessage reply = OuterMessage.parseDelimitedFrom(in);
        if (reply == null) {
            throw new IOException("The TV closed the pairing channel");
        }
        if (reply.getStatus() != OuterMessage.Status.STATUS_OK || reply.getType() != expected) {
            throw new IOException("The TV answered " + reply.getType() + " with status " + reply.getStatus());
        }
    }
}
