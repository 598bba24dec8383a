package remote.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;

public class PairingSessionTest {

    @Test
    public void secretIsTheHashOfBothKeysAndTheCodeWhoseFirstByteItMustMatch() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPublicKey client = (RSAPublicKey) generator.generateKeyPair().getPublic();
        RSAPublicKey server = (RSAPublicKey) generator.generateKeyPair().getPublic();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (RSAPublicKey key : new RSAPublicKey[]{client, server}) {
            digest.update(BigIntegers.asUnsignedByteArray(key.getModulus()));
            digest.update(BigIntegers.asUnsignedByteArray(key.getPublicExponent()));
        }
        byte[] expected = digest.digest(new byte[]{(byte) 0xa3, 0x07});
        String code = String.format("%02XA307", expected[0] & 0xff);

        assertArrayEquals(expected, PairingSession.secret(client, server, code));
        assertArrayEquals(expected, PairingSession.secret(client, server, " " + code.toLowerCase() + " "));
        int accepted = 0;
        for (int check = 0; check < 256; check++) {
            if (PairingSession.secret(client, server, String.format("%02XA307", check)) != null) accepted++;
        }
        assertEquals(1, accepted);
        assertNull(PairingSession.secret(client, server, code.substring(1)));
        assertNull(PairingSession.secret(client, server, code.substring(0, 4) + "G7"));
    }
}
