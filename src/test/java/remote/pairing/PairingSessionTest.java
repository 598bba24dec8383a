/*
 * Checks the Android TV pairing secret and the pairing code screen. The secret test hashes, with
 * SHA-256, the client's and then the server's RSA modulus and exponent as unsigned bytes, then the
 * code's last two bytes. It expects PairingSession.secret to give the same bytes and to refuse any
 * code whose first byte differs from the hash's first byte. The second test hosts PairingFragment
 * in a minimal activity and counts cancel callbacks through the screen's teardown.
 */
package remote.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;

import androidx.fragment.app.FragmentActivity;
import app.pairing.PairingFragment;
import cysalin.tvremote.philips.R;

@RunWith(RobolectricTestRunner.class)
public class PairingSessionTest {

    @Test
    public void secretIsTheHashOfBothKeysAndTheCodeWhoseFirstByteItMustMatch() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPublicKey client = (RSAPublicKey) generator.generateKeyPair().getPublic();
        RSAPublicKey server = (RSAPublicKey) generator.generateKeyPair().getPublic();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (RSAPublicKey key : new RSAPublicKey[]{client, server}) {
            // asUnsignedByteArray drops the sign byte that BigInteger.toByteArray adds when the
            // top bit is set; a 2048-bit modulus gives 256 bytes rather than 257.
            digest.update(BigIntegers.asUnsignedByteArray(key.getModulus()));
            digest.update(BigIntegers.asUnsignedByteArray(key.getPublicExponent()));
        }
        // Only the code's last four hex digits, A307, go into the hash, as the bytes 0xa3 and
        // 0x07.
        byte[] expected = digest.digest(new byte[]{(byte) 0xa3, 0x07});
        // The code is six hex digits: the hash's first byte followed by A307; a hash starting
        // 0x5c, for example, gives 5CA307.
        String code = String.format("%02XA307", expected[0] & 0xff);

        assertArrayEquals(expected, PairingSession.secret(client, server, code));
        // Surrounding spaces and lower-case letters are accepted.
        assertArrayEquals(expected, PairingSession.secret(client, server, " " + code.toLowerCase() + " "));
        int accepted = 0;
        // Of all 256 possible first bytes exactly one is accepted, so the first byte works as a
        // check on the rest of the code.
        for (int check = 0; check < 256; check++) {
            if (PairingSession.secret(client, server, String.format("%02XA307", check)) != null) accepted++;
        }
        assertEquals(1, accepted);
        // A five-digit code, or one with the non-hex G, gives null.
        assertNull(PairingSession.secret(client, server, code.substring(1)));
        assertNull(PairingSession.secret(client, server, code.substring(0, 4) + "G7"));
    }

    public static class CodeScreen extends FragmentActivity implements PairingFragment.OnPairingListener {
        int cancels;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout container = new FrameLayout(this);
            // The container gets the app's R.id.fragment_container id, which the fragment
            // transaction below adds PairingFragment into.
            container.setId(R.id.fragment_container);
            setContentView(container);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new PairingFragment()).commit();
        }

        @Override
        public void onPairingCodeSubmitted(String code) {
        }

        @Override
        public void onPairingCancelled() {
            cancels++;
        }
    }

    /** Cancel is reported once, not again when the code screen then goes. */
    @Test
    public void cancelReachesTheHostOnce() {
        // setup takes the activity through create, start and resume, and idling the looper lets
        // the fragment commit run.
        ActivityController<CodeScreen> screen = Robolectric.buildActivity(CodeScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.cancel_button).performClick();
        // Tearing the screen down after the click must not report a second cancel.
        screen.pause().stop().destroy();
        assertEquals(1, screen.get().cancels);
    }
}
