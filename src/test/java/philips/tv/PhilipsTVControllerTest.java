package philips.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/** The rules the Titan remote's jobs rest on: Digest answers, challenges, error messages, commands. */
@RunWith(RobolectricTestRunner.class)
public class PhilipsTVControllerTest {
    /**
     * JUnit creates a new test object for each test method, so every test gets its own controller.
     */
    private final PhilipsTVController controller =
            new PhilipsTVController(RuntimeEnvironment.getApplication(), "127.0.0.1", 1926);

    /**
     * Arguments travel as varargs, so a lone null must be cast to Object, as in challengeParsing;
     * otherwise Java passes a null array and no argument at all. The search takes whichever
     * same-named method reflection lists first.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : PhilipsTVController.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(controller, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object challenge(String qop) throws Exception {
        Class<?> type = Class.forName("philips.tv.PhilipsTVController$Challenge");
        Constructor<?> c = type.getDeclaredConstructor(String.class, String.class, String.class, String.class,
                String.class, boolean.class);
        c.setAccessible(true);
        // The values given are realm XTV, nonce n0nce, the chosen qop, opaque opq, algorithm MD5
        // and stale false; the header assertions below rely on each of them.
        return c.newInstance("XTV", "n0nce", qop, "opq", "MD5", false);
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // %032x pads with leading zeros, which BigInteger drops; for example, a digest whose first
        // byte is 0x0a would otherwise print as 31 characters.
        return String.format("%032x", new BigInteger(1, d));
    }

    private static String param(String header, String name) {
        // The pattern allows an optional opening quote and captures up to the next quote or comma,
        // so quoted and bare values read alike; it takes the first place the text name= appears.
        Matcher m = Pattern.compile(name + "=\"?([^\",]*)").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void digestHeaderWithAndWithoutQop() throws Exception {
        // HA1 and HA2 are computed as the Digest scheme defines them for MD5: user:realm:password
        // and method:uri.
        String ha1 = md5("dev:XTV:key");
        String ha2 = md5("POST:/6/input/key");

        // qop is offered as auth-int,auth but auth is expected back, so the builder must pick auth
        // out of the list. The count 3 must come back as nc, eight hex digits.
        String withQop = (String) call("buildDigestHeader", challenge("auth-int,auth"), "dev", "key", "POST", "/6/input/key", 3);
        String cnonce = param(withQop, "cnonce");
        assertEquals("auth", param(withQop, "qop"));
        assertEquals("00000003", param(withQop, "nc"));
        // With qop, the response hashes HA1:nonce:nc:cnonce:qop:HA2, so the test reads the cnonce
        // the builder chose back from the header instead of predicting it.
        assertEquals(md5(ha1 + ":n0nce:00000003:" + cnonce + ":auth:" + ha2), param(withQop, "response"));
        assertTrue(withQop, withQop.startsWith("Digest username=\"dev\", realm=\"XTV\", nonce=\"n0nce\", uri=\"/6/input/key\""));
        // algorithm is written unquoted and opaque quoted, one directly after the other.
        assertTrue(withQop, withQop.contains("algorithm=MD5, opaque=\"opq\""));

        String without = (String) call("buildDigestHeader", challenge(null), "dev", "key", "POST", "/6/input/key", 3);
        // Without qop, the response is the older form HA1:nonce:HA2, and none of qop, nc or cnonce
        // may appear.
        assertEquals(md5(ha1 + ":n0nce:" + ha2), param(without, "response"));
        assertFalse(without, without.contains("qop") || without.contains("nc=") || without.contains("cnonce"));
    }

    @Test
    public void challengeParsing() throws Exception {
        // Scheme and parameter names match regardless of case, quoted and bare values both parse,
        // the quoted qop list keeps its comma, and stale=TRUE becomes true.
        assertEquals("Challenge(realm=TV Realm, nonce=abc, qop=auth,auth-int, opaque=null, algorithm=MD5, stale=true)",
                String.valueOf(call("parseDigestChallenge",
                        "digest Realm=\"TV Realm\", NONCE=abc, qop=\"auth,auth-int\", algorithm=MD5, stale=TRUE")));
        // No realm: JointSpace's own.
        assertEquals("Challenge(realm=XTV, nonce=x, qop=null, opaque=o, algorithm=null, stale=false)",
                String.valueOf(call("parseDigestChallenge", "Digest nonce=\"x\", opaque=\"o\"")));
        // A Digest challenge without a nonce gives null.
        assertNull(call("parseDigestChallenge", "Digest realm=\"XTV\""));
        // Only the Digest scheme is accepted.
        assertNull(call("parseDigestChallenge", "Basic realm=\"XTV\""));
        assertNull(call("parseDigestChallenge", (Object) null));
    }

    @Test
    public void errorMessagesByStatus() throws Exception {
        // Statuses 401, 403 and 404 get fixed texts; any other status, here 500, falls back to
        // showing its number.
        assertEquals("The TV no longer recognises this app. Please pair again.",
                call("errorMessage", new PhilipsTVController.HttpStatusException(401, "x")));
        assertEquals("Access was revoked on the TV.", call("errorMessage", new PhilipsTVController.HttpStatusException(403, "x")));
        assertEquals("This TV does not support that command.",
                call("errorMessage", new PhilipsTVController.HttpStatusException(404, "x")));
        assertEquals("TV returned error 500.", call("errorMessage", new PhilipsTVController.HttpStatusException(500, "x")));
        // Network failures are told apart by exception type.
        assertEquals("The TV did not respond. It may be in standby.", call("errorMessage", new SocketTimeoutException()));
        assertEquals("Could not reach the TV. Check that it is on and on the same network.",
                call("errorMessage", new ConnectException()));
        assertEquals("Secure connection to the TV failed.", call("errorMessage", new SSLException("x")));
        // A plain IOException shows its own message, or "connection lost" when it has none.
        assertEquals("Network error: reset", call("errorMessage", new IOException("reset")));
        assertEquals("Network error: connection lost", call("errorMessage", new IOException()));
    }

    @Test
    public void unknownCommandIsRefused() {
        List<String> messages = new ArrayList<>();
        // The send action throws if it ever runs, so the test proves that the unknown name is
        // rejected before anything is sent and that one message reaches the error callback.
        controller.sendCommand("teleport", () -> {
            throw new AssertionError("sent");
        }, m -> {
            messages.add(m);
            // The callback is a Kotlin function type returning Unit, so the Java lambda has to
            // return Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        assertEquals(List.of("Unknown command: teleport"), messages);
    }
}
