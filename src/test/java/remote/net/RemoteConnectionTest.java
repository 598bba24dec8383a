package remote.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import java.net.InetAddress;

import h.p.o.l.o.eriw.fubotorp.RemoteProto;

@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest {

    @After
    public void tearDown() {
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
        out.set(conn, wire);

        RemoteConnection.remoteAppInfo = RemoteProto.RemoteAppInfo.newBuilder().setCounter(7).build();
        RemoteConnection.textFieldStatus = RemoteProto.RemoteTextFieldStatus.newBuilder().setCounterField(4).build();
        conn.sendImeBatchEdit("hel", "hel");
        RemoteConnection.textFieldStatus = null;
        conn.sendImeBatchEdit("he", "he");
        conn.sendImeBatchEdit("", "");
        RemoteConnection.remoteAppInfo = null;
        conn.sendImeBatchEdit("h", "h");

        InputStream sent = new ByteArrayInputStream(wire.toByteArray());
        RemoteProto.RemoteImeBatchEdit withStatus = RemoteProto.RemoteMessage.parseDelimitedFrom(sent).getRemoteImeBatchEdit();
        assertEquals(7, withStatus.getImeCounter());
        assertEquals(4, withStatus.getFieldCounter());
        RemoteProto.RemoteImeObject edit = withStatus.getEditInfo().getTextFieldStatus();
        assertEquals(2, edit.getParam1());
        assertEquals(2, edit.getParam2());
        assertEquals("l", edit.getStr());
        RemoteProto.RemoteImeBatchEdit without = RemoteProto.RemoteMessage.parseDelimitedFrom(sent).getRemoteImeBatchEdit();
        assertEquals(7, without.getImeCounter());
        assertEquals(1, without.getFieldCounter());
        assertEquals(1, without.getEditInfo().getTextFieldStatus().getParam1());
        assertEquals("e", without.getEditInfo().getTextFieldStatus().getStr());
        // Nothing for an empty edit without a field status, nor for any edit without app info.
        assertNull(RemoteProto.RemoteMessage.parseDelimitedFrom(sent));
    }
}
