package a.c.i.philips;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import device.DeviceInfo;
import input.ImeState;
import input.RemoteInputConnection;
import protocol.RemoteInputData;
import remote.net.RemoteConnection;
import remote.net.RemoteListener;
import remote.pairing.PairingSession;
import security.KeyStoreProvider;
import store.ConnectionStore;

/**
 * Keeps the session with the stored Android TV (ConnectionStore) while the remote screen is bound
 * to it, and is the input connection the screen sends keys, text and voice through.
 */
public class ClientListenerService extends Service implements RemoteInputConnection {

    public enum ConnectionState {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        NO_CONNECTION
    }

    /**
     * Session events for the bound screen. Calls may arrive on any thread.
     */
    public interface ClientCallback {
        void onSessionReady(RemoteConnection conn);

        void onSessionStatus(RemoteConnection conn);

        void onSessionEnded(RemoteConnection conn, int reason);

        void onSessionClosed(RemoteConnection conn);

        void onSessionAborted(RemoteConnection conn);

        void onPairingRequired(RemoteConnection conn);

        void onPaired(RemoteConnection conn);

        void onError(RemoteConnection conn, Exception ex);

        void onStatusCode(RemoteConnection conn, int code);

        void onStatusExtra(RemoteConnection conn, int code, Bundle extra);

        void onRawMessage(RemoteConnection conn, String type, Map params, byte[] data);

        void onMuteChanged(RemoteConnection conn, boolean muted);

        void onImeState(RemoteConnection conn, ImeState state);

        void onTextInputReady(RemoteConnection conn, EditorInfo editorInfo, boolean multiline, ExtractedText extractedText);

        void onCompletions(RemoteConnection conn, CompletionInfo[] completions);

        void onFocusLost(RemoteConnection conn);

        void onSpeechStarted(RemoteConnection conn);

        void onSoundLevel(RemoteConnection conn, int level);

        void onSpeechStopped(RemoteConnection conn);

        void onServiceLost();
    }

    public class LocalBinder extends Binder {
        public ClientListenerService getService() {
            return ClientListenerService.this;
        }
    }

    /**
     * Where the TV listens: the device's remote port (6466) and 6467 for pairing, unless these
     * preferences (keys remote_port, pairing_port) point elsewhere, e.g. at a stand-in on one machine.
     */
    private static final String SETTINGS = "android_tv_settings";
    private static final int PAIRING_PORT = 6467;
    private static final String TAG = "ClientListenerService";

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pairing calls block, so they run here, one after another.
     */
    private final ExecutorService pairingExecutor = Executors.newSingleThreadExecutor();
    private KeyStoreProvider keyStore;
    private ClientCallback clientListener;
    private ConnectionState connectionState = ConnectionState.NO_CONNECTION;
    /**
     * The session with the stored TV; null while there is none.
     */
    private RemoteConnection connection;
    /**
     * The TV of the current session or pairing.
     */
    private DeviceInfo device;
    private InetAddress address;
    /**
     * The pairing under way; null while there is none.
     */
    private PairingSession pairing;
    /**
     * Whether the TV's text-field reports go on to the bound screen.
     */
    private boolean statusUpdates;
    private boolean voiceActive;

    @Override
    public void onCreate() {
        super.onCreate();
        keyStore = new KeyStoreProvider(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectStoredDevice();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        resetConnection();
        pairingExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Connects to the stored TV unless a session or a pairing is already under way.
     */
    private void connectStoredDevice() {
        DeviceInfo stored = ConnectionStore.loadDevice(this);
        if (stored != null && connection == null && pairing == null) {
            connect(stored);
        }
    }

    private void connect(DeviceInfo device) {
        this.device = device;
        Session session = new Session();
        try {
            address = InetAddress.getByName(device.host);
        } catch (UnknownHostException e) {
            Log.w(TAG, "Bad TV address " + device.host, e);
            setState(ConnectionState.DISCONNECTED);
            return;
        }
        connection = new RemoteConnection(this, address, settings().getInt("remote_port", device.port), session,
                keyStore, mainHandler);
        session.conn = connection;
        setState(ConnectionState.CONNECTING);
        connection.startConnection(true);
    }

    private SharedPreferences settings() {
        return getSharedPreferences(SETTINGS, MODE_PRIVATE);
    }

    private void setState(ConnectionState state) {
        if (connectionState != state) {
            connectionState = state;
            if (clientListener != null) {
                clientListener.onSessionStatus(connection);
            }
        }
    }

    /**
     * The bound screen takes the session's events from now on; the session with the stored TV
     * starts if none is under way (the service keeps it while a screen is bound).
     */
    public void setClientListener(ClientCallback clientListener) {
        this.clientListener = clientListener;
        connectStoredDevice();
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Turns the session's status reports to the bound screen on or off: the TV's text field
     * opening reaches the screen only while they are on.
     */
    public void setStatusUpdates(boolean enabled) {
        statusUpdates = enabled;
    }

    /**
     * Closes the current session and any pairing, if any, without telling the screen.
     */
    public void resetConnection() {
        closePairing();
        RemoteConnection conn = connection;
        connection = null;
        if (conn != null) {
            conn.requestDisconnect();
        }
        if (connectionState != ConnectionState.NO_CONNECTION) {
            connectionState = ConnectionState.DISCONNECTED;
        }
    }

    /**
     * The TV refused the client certificate: pairing on its pairing port makes it show a code,
     * and the screen is asked for it.
     */
    private void startPairing() {
        final PairingSession session = new PairingSession(keyStore, address, settings().getInt("pairing_port", PAIRING_PORT));
        pairing = session;
        pairingExecutor.execute(() -> {
            try {
                session.start(getPackageName(), Build.MODEL);
                onPairingThread(session, this::requestPairingCode);
            } catch (Exception e) {
                Log.w(TAG, "Pairing failed", e);
                onPairingThread(session, this::pairingFailed);
            }
        });
    }

    /**
     * Runs action on the main thread if session is still the pairing under way.
     */
    private void onPairingThread(PairingSession session, Runnable action) {
        mainHandler.post(() -> {
            if (pairing == session) {
                action.run();
            }
        });
    }

    private void requestPairingCode() {
        if (clientListener != null) {
            clientListener.onPairingRequired(connection);
        }
    }

    private void pairingFailed() {
        closePairing();
        setState(ConnectionState.DISCONNECTED);
    }

    private void closePairing() {
        if (pairing != null) {
            pairing.close();
            pairing = null;
        }
    }

    /**
     * Completes pairing with the code the TV shows, then connects. A mistyped code (its check
     * fails) is not sent: the screen is asked again while the TV keeps showing its code.
     */
    public void sendPairingSecret(final String secret) {
        final PairingSession session = pairing;
        if (session == null) {
            return;
        }
        pairingExecutor.execute(() -> {
            byte[] hash = session.secretFor(secret);
            if (hash == null) {
                onPairingThread(session, this::requestPairingCode);
                return;
            }
            try {
                session.sendSecret(hash);
                onPairingThread(session, () -> {
                    closePairing();
                    connect(device);
                });
            } catch (IOException e) {
                Log.w(TAG, "The TV refused the pairing secret", e);
                onPairingThread(session, this::pairingFailed);
            }
        });
    }

    public void cancelPairing() {
        if (pairing != null) {
            pairingFailed();
        }
    }

    /**
     * One RemoteConnection's events. A connection that is no longer the current one changes no
     * state; a session of it that was up still reports its loss.
     */
    private final class Session implements RemoteListener {
        RemoteConnection conn;
        private boolean live;

        private boolean current() {
            return conn == connection;
        }

        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected() {
            live = true;
            if (current()) {
                setState(ConnectionState.CONNECTED);
                if (clientListener != null) {
                    clientListener.onPaired(conn);
                }
            }
        }

        @Override
        public void onDisconnected() {
            if (live && clientListener != null) {
                clientListener.onSessionAborted(conn);
            }
            if (current()) {
                connection = null;
                connectionState = ConnectionState.DISCONNECTED;
                if (clientListener != null) {
                    clientListener.onSessionClosed(conn);
                }
            }
        }

        @Override
        public void onHandshakeCompleted() {
        }

        /**
         * Covers the connect too: a TLS failure means the TV does not know the certificate,
         * anything else that it can't be reached.
         */
        @Override
        public void onHandshakeFailed(Exception e) {
            if (current()) {
                connection = null;
                if (e instanceof SSLException) {
                    startPairing();
                } else {
                    setState(ConnectionState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onConnectFailed(Exception e) {
            if (current()) {
                connection = null;
                setState(ConnectionState.DISCONNECTED);
            }
        }

        @Override
        public void onWriteFailed(Exception e) {
            Log.w(TAG, "Write failed", e);
        }

        @Override
        public void onProtocolError(int errorCode) {
            Log.w(TAG, "Protocol error " + errorCode);
        }

        @Override
        public void onActive(int version, String localizedLabel, RemoteInputData inputData) {
            if (current() && clientListener != null) {
                clientListener.onSessionReady(conn);
            }
        }

        @Override
        public void onStartInput(EditorInfo editorInfo, boolean restarting, ExtractedText extractedText,
                                 boolean stableToHost) {
            if (current() && statusUpdates && clientListener != null) {
                clientListener.onTextInputReady(conn, editorInfo, false, extractedText);
            }
        }

        @Override
        public void onFinishInput() {
            if (current() && clientListener != null) {
                clientListener.onFocusLost(conn);
            }
        }

        @Override
        public void onCompletions(CompletionInfo[] completions) {
            if (current() && clientListener != null) {
                clientListener.onCompletions(conn, completions);
            }
        }

        @Override
        public void onVoiceStart() {
            if (current() && clientListener != null) {
                clientListener.onSpeechStarted(conn);
            }
        }

        @Override
        public void onVoiceEnd() {
            if (current() && clientListener != null) {
                clientListener.onSpeechStopped(conn);
            }
        }

        @Override
        public void onState(protocol.ImeState state) {
        }

        @Override
        public void onImeOptions(int imeOptions) {
        }

        @Override
        public void onProcessFlag(boolean process) {
        }

        @Override
        public void onPrivateCommand(int actionCode, Bundle data) {
        }

        @Override
        public void onKeyPressed(byte keyCode) {
        }

        @Override
        public void onKeyReleased(byte keyCode) {
        }

        @Override
        public void onResponse(long requestId, int capsMode) {
        }

        @Override
        public void onResponse(long requestId, CharSequence text) {
        }

        @Override
        public void onResponse(long requestId, ExtractedText text) {
        }

        @Override
        public void onErrorCode(int errorCode) {
        }

        @Override
        public void onResult(String responseId, String recognizedText, int confidence, int finality, Map mapData) {
        }

        @Override
        public void onData(String responseId, int error, int finality, byte[] responseData) {
        }

        @Override
        public void onError(String errorReason, int errorCode) {
        }
    }

    @Override
    public void sendKey(int keyCode, int action) {
        RemoteConnection conn = connection;
        if (conn != null) {
            conn.queueKeyPress(keyCode, action);
        }
    }

    @Override
    public void beginBatchEdit() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void endBatchEdit() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void commitCompletion(CompletionInfo completionInfo) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void commitText(CharSequence text, int newCursorPosition) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void deleteSurroundingText(int beforeLength, int afterLength) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void finishComposingText() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void setComposingRegion(int start, int end) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void setComposingText(CharSequence text, int newCursorPosition) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void setSelection(int start, int end) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void performEditorAction(int editorAction) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void requestCursorUpdates(int cursorUpdateMode) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void startVoice() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void stopVoice() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean isVoiceActive() {
        return voiceActive;
    }
}
