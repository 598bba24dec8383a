/*
 * Tests RemoteConnection against in-memory streams set into its private fields by reflection, so
 * no TV is needed. Each test builds a connection to loopback port 6466 with a main-looper Handler
 * and swaps in outputStream, socket or inputStream. It then decodes the bytes as length-delimited
 * RemoteMessage protobufs, or runs the reader task on scripted input. The static textFieldStatus
 * and remoteAppInfo are shared by every connection, so tearDown clears them after each test.
 * Covered are batch-edit counters and contents, two threads writing without interleaving, and
 * input starting when the TV opens a field before it reports one.
 */
package remote.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import h.p.o.l.o.eriw.fubotorp.RemoteProto;

@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest {

    @After
    public void tearDown() {
        // These static fields outlive the test object, so leaving them set would carry state into
        // the next test.
        RemoteConnection.textFieldStatus = null;
        RemoteConnection.remoteAppInfo = null;
    }

    /** A batch edit carries the TV app's IME counter, and its field's counter or else 1. */
    @Test
    public void batchEditsCarryTheTvCountersAndFieldCounterOneWithoutAFieldStatus() throws Exception {
        RemoteConnection conn = new RemoteConnection(RuntimeEnvironment.getApplication(), InetAddress.getLoopbackAddress(),
                6466, null, null, new Handler(Looper.getMainLooper()));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        Field out = RemoteConnection.class.getDeclaredField("outputStream");
        out.setAccessible(true);
        // With a private stream swapped in, sends write straight to memory and no socket is
        // opened.
        out.set(conn, wire);

        // App counter 7 and field counter 4 are the values the first edit must carry.
        RemoteConnection.remoteAppInfo = RemoteProto.RemoteAppInfo.newBuilder().setCounter(7).build();
        RemoteConnection.textFieldStatus = RemoteProto.RemoteTextFieldStatus.newBuilder().setCounterField(4).build();
        conn.sendImeBatchEdit("hel", "hel");
        conn.sendImeBatchEdit("", "");
        // With the field status cleared, the field counter falls back to 1, as asserted below.
        RemoteConnection.textFieldStatus = null;
        conn.sendImeBatchEdit("he", "he");
        conn.sendImeBatchEdit("", "");
        RemoteConnection.remoteAppInfo = null;
        // With no app info set, this edit must write nothing.
        conn.sendImeBatchEdit("h", "h");

        InputStream sent = new ByteArrayInputStream(wire.toByteArray());
        // parseDelimitedFrom reads one length-prefixed message and returns null at the end of the
        // stream; that null is how the last assertion proves exactly two messages were written.
        RemoteProto.RemoteImeBatchEdit withStatus = RemoteProto.RemoteMessage.parseDelimitedFrom(sent).getRemoteImeBatchEdit();
        assertEquals(7, withStatus.getImeCounter());
        assertEquals(4, withStatus.getFieldCounter());
        RemoteProto.RemoteImeObject edit = withStatus.getEditInfo().getTextFieldStatus();
        // For "hel" the expected edit is the last character "l" at position 2 (param1 and param2
        // both 2); for "he" further down, it is "e" at 1.
        assertEquals(2, edit.getParam1());
        assertEquals(2, edit.getParam2());
        assertEquals("l", edit.getStr());
        RemoteProto.RemoteImeBatchEdit without = RemoteProto.RemoteMessage.parseDelimitedFrom(sent).getRemoteImeBatchEdit();
        assertEquals(7, without.getImeCounter());
        assertEquals(1, without.getFieldCounter());
        assertEquals(1, without.getEditInfo().getTextFieldStatus().getParam1());
        assertEquals("e", without.getEditInfo().getTextFieldStatus().getStr());
        // Nothing for an empty edit, with or without a field status, nor for any edit without app info.
        assertNull(RemoteProto.RemoteMessage.parseDelimitedFrom(sent));
    }

    /**
     * Writes a private field by name; a renamed field makes the test fail with
     * NoSuchFieldException.
     */
    private static void set(RemoteConnection conn, String name, Object value) throws Exception {
        Field field = RemoteConnection.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(conn, value);
    }

    /** Voice from the network thread and the reader's ping reply go out whole; voice end needs no stream. */
    @Test
    public void voiceAndAPingReplyFromTwoThreadsStayWholeAndVoiceEndNeedsNoStream() throws Exception {
        RemoteConnection conn = new RemoteConnection(RuntimeEnvironment.getApplication(), InetAddress.getLoopbackAddress(),
                6466, null, null, new Handler(Looper.getMainLooper()));
        // Called while outputStream is still unset, so it must not throw.
        conn.sendVoiceEnd();
        CountDownLatch writing = new CountDownLatch(1);
        ByteArrayOutputStream wire = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                // Only the first write counts the latch down and then sleeps 300 ms while still
                // inside write, which holds the voice thread in mid-message.
                if (writing.getCount() > 0) {
                    writing.countDown();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        };
        set(conn, "outputStream", wire);
        Thread voice = new Thread(() -> conn.sendVoicePayload(new byte[8192]));
        voice.start();
        // Waits until the voice thread has started writing, so the ping reply is attempted while
        // the payload write is still going on.
        writing.await();
        conn.sendPingResponse(5);
        voice.join();

        InputStream sent = new ByteArrayInputStream(wire.toByteArray());
        // The payload decodes whole at 8192 bytes and ahead of the ping value 5, so the ping reply
        // waited for the voice message to finish.
        assertEquals(8192, RemoteProto.RemoteMessage.parseDelimitedFrom(sent).getRemoteVoicePayload().getRemoteVoicePayload().size());
        assertEquals(5, RemoteProto.RemoteMessage.parseDelimitedFrom(sent).getRemotePingResponse().getVal1());
    }

    /** A TV that opens its field before it reported one gets the keyboard, empty, and keeps the session. */
    @Test
    public void showRequestAndBatchEditBeforeAnyFieldStatusStartInput() throws Exception {
        // A synchronized list, because listener calls may come from more than one thread.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // The proxy records the name of every RemoteListener method called and returns null, so it
        // only suits methods without a primitive return type.
        RemoteListener listener = (RemoteListener) Proxy.newProxyInstance(RemoteListener.class.getClassLoader(),
                new Class<?>[]{RemoteListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                });
        RemoteConnection conn = new RemoteConnection(RuntimeEnvironment.getApplication(), InetAddress.getLoopbackAddress(),
                6466, listener, null, new Handler(Looper.getMainLooper()));
        ByteArrayOutputStream host = new ByteArrayOutputStream();
        // The TV's side is scripted as a batch edit with IME counter 1, followed by a show
        // request, with no field status sent before either.
        RemoteProto.RemoteMessage.newBuilder().setRemoteImeBatchEdit(RemoteProto.RemoteImeBatchEdit.newBuilder().setImeCounter(1))
                .build().writeDelimitedTo(host);
        RemoteProto.RemoteMessage.newBuilder().setRemoteImeShowRequest(RemoteProto.RemoteImeShowRequest.newBuilder())
                .build().writeDelimitedTo(host);
        // A server socket on a free port gives the connection a real, connected Socket, and the
        // try block closes both afterwards.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            set(conn, "socket", socket);
            set(conn, "inputStream", new ByteArrayInputStream(host.toByteArray()));
            Field reader = RemoteConnection.class.getDeclaredField("readerTask");
            reader.setAccessible(true);
            ((Runnable) reader.get(conn)).run();
        }
        // Runs any work the reader posted to the main looper before the calls are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The batch edit and the show request must each start input: two onStartInput calls in
        // all.
        assertEquals(heard.toString(), 2, Collections.frequency(heard, "onStartInput"));
    }
}
