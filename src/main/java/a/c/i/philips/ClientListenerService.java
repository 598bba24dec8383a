package a.c.i.philips;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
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
    private static final int VOICE_RATE = 16000;
    /**
     * 100 ms of 16 kHz mono 16-bit audio.
     */
    private static final int VOICE_CHUNK = 3200;
    /**
     * Marks the composing region of field.
     */
    private static final Object COMPOSING = new Object();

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
    private volatile boolean voiceActive;
    /**
     * Whether the voice thread goes on recording.
     */
    private volatile boolean recording;
    private Thread recorder;
    /**
     * The TV's text field as the phone's keyboard edits it (text, selection, composing region),
     * and the text the TV's field holds.
     */
    private final SpannableStringBuilder field = new SpannableStringBuilder();
    private String fieldOnTv = "";
    private int batchDepth;
    /**
     * A reconnect attempt of the screen, run on the turn after resetConnection.
     */
    private final Runnable reconnect = () -> {
        if (clientListener != null) {
            connectStoredDevice();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        keyStore = new KeyStoreProvider(this);
        Selection.setSelection(field, 0);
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
        mainHandler.removeCallbacksAndMessages(null);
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
     * Closes the current session and any pairing, if any, without telling the screen but that voice,
     * which ends with the session, stopped. Called while no session is up (the screen's attempt to
     * reconnect after a loss), it connects to the stored TV again on the next turn.
     */
    public void resetConnection() {
        if (connection == null) {
            mainHandler.post(reconnect);
        }
        closePairing();
        RemoteConnection conn = connection;
        endVoice(conn);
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
            // Voice ends with the session, before the screen hears of the loss.
            if (current()) {
                endVoice(conn);
            }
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
            if (current()) {
                takeField(extractedText);
            }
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
            if (current()) {
                stopVoice();
            }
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
        batchDepth++;
    }

    @Override
    public void endBatchEdit() {
        if (batchDepth > 0 && --batchDepth == 0) {
            sendField();
        }
    }

    @Override
    public void commitCompletion(CompletionInfo completionInfo) {
        commitText(completionInfo.getText(), 1);
    }

    @Override
    public void commitText(CharSequence text, int newCursorPosition) {
        replace(text, newCursorPosition, false);
    }

    @Override
    public void deleteSurroundingText(int beforeLength, int afterLength) {
        int start = selectionMin();
        int end = selectionMax();
        field.delete(end, (int) Math.min(field.length(), (long) end + afterLength));
        field.delete(Math.max(0, start - beforeLength), start);
        edited();
    }

    @Override
    public void finishComposingText() {
        field.removeSpan(COMPOSING);
        edited();
    }

    @Override
    public void setComposingRegion(int start, int end) {
        field.removeSpan(COMPOSING);
        int from = clamp(Math.min(start, end));
        int to = clamp(Math.max(start, end));
        if (from < to) {
            field.setSpan(COMPOSING, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void setComposingText(CharSequence text, int newCursorPosition) {
        replace(text, newCursorPosition, true);
    }

    @Override
    public void setSelection(int start, int end) {
        Selection.setSelection(field, clamp(start), clamp(end));
    }

    /**
     * The TV's field takes an editor action as the Enter key, after the text typed so far.
     */
    @Override
    public void performEditorAction(int editorAction) {
        sendField();
        sendKey(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN);
        sendKey(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP);
    }

    /**
     * The TV reports no cursor positions, so there are none to pass on.
     */
    @Override
    public void requestCursorUpdates(int cursorUpdateMode) {
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        return TextUtils.getCapsMode(field, selectionMin(), reqModes);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        ExtractedText extracted = new ExtractedText();
        extracted.text = field.toString();
        extracted.partialStartOffset = -1;
        extracted.partialEndOffset = -1;
        extracted.selectionStart = Selection.getSelectionStart(field);
        extracted.selectionEnd = Selection.getSelectionEnd(field);
        return extracted;
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        return selectionMin() == selectionMax() ? null : field.subSequence(selectionMin(), selectionMax()).toString();
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        int end = selectionMax();
        return field.subSequence(end, (int) Math.min(field.length(), (long) end + length)).toString();
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        int start = selectionMin();
        return field.subSequence(Math.max(0, start - length), start).toString();
    }

    /**
     * Puts text in place of the composing region, or else of the selection, as an input method
     * does; composing marks it as the new composing region.
     */
    private void replace(CharSequence text, int newCursorPosition, boolean composing) {
        String value = text == null ? "" : text.toString();
        int start = field.getSpanStart(COMPOSING);
        int end = field.getSpanEnd(COMPOSING);
        if (start < 0) {
            start = selectionMin();
            end = selectionMax();
        }
        field.removeSpan(COMPOSING);
        field.replace(start, end, value);
        int valueEnd = start + value.length();
        if (composing && !value.isEmpty()) {
            field.setSpan(COMPOSING, start, valueEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Selection.setSelection(field, clamp(newCursorPosition > 0 ? valueEnd + newCursorPosition - 1 : start + newCursorPosition));
        edited();
    }

    private int clamp(int offset) {
        return Math.max(0, Math.min(offset, field.length()));
    }

    private int selectionMin() {
        return Math.min(Selection.getSelectionStart(field), Selection.getSelectionEnd(field));
    }

    private int selectionMax() {
        return Math.max(Selection.getSelectionStart(field), Selection.getSelectionEnd(field));
    }

    private void edited() {
        if (batchDepth == 0) {
            sendField();
        }
    }

    /**
     * The TV's text field as the TV reported it, or showed it last (start and selection).
     */
    private void takeField(ExtractedText extracted) {
        String value = extracted == null || extracted.text == null ? "" : extracted.text.toString();
        field.removeSpan(COMPOSING);
        field.replace(0, field.length(), value);
        fieldOnTv = value;
        batchDepth = 0;
        Selection.setSelection(field, clamp(extracted == null ? value.length() : extracted.selectionStart),
                clamp(extracted == null ? value.length() : extracted.selectionEnd));
    }

    /**
     * Brings the TV's field to the text typed here. A batch edit carries one character and its
     * index, and the TV keeps its text before that index: so what differs goes one character at a
     * time from the first difference (a shortened text as its last character), and an emptied
     * field gets a DEL key press for each character it held.
     */
    private void sendField() {
        RemoteConnection conn = connection;
        String value = field.toString();
        if (conn == null || value.equals(fieldOnTv)) {
            return;
        }
        if (value.isEmpty()) {
            for (int i = 0; i < fieldOnTv.length(); i++) {
                conn.queueKeyPress(KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_DOWN);
                conn.queueKeyPress(KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_UP);
            }
        } else {
            int same = 0;
            while (same < Math.min(value.length(), fieldOnTv.length()) && value.charAt(same) == fieldOnTv.charAt(same)) {
                same++;
            }
            for (int i = Math.min(same, value.length() - 1); i < value.length(); i++) {
                String upTo = value.substring(0, i + 1);
                conn.queueImeBatchEdit(upTo, upTo);
            }
        }
        fieldOnTv = value;
    }

    /**
     * Streams the microphone to the TV (16 kHz mono 16-bit PCM) until stopVoice; the screen
     * hears that voice started and, while it runs, the sound level.
     */
    @Override
    public void startVoice() {
        final RemoteConnection conn = connection;
        if (conn == null || voiceActive || (recorder != null && recorder.isAlive())) {
            return;
        }
        voiceActive = true;
        recording = true;
        conn.requestVoiceConfig();
        recorder = new Thread(() -> record(conn), "Voice");
        recorder.start();
    }

    @Override
    public void stopVoice() {
        recording = false;
        voiceActive = false;
    }

    /**
     * Stops voice that runs on a session about to close, and tells the screen so.
     */
    private void endVoice(RemoteConnection conn) {
        if (voiceActive) {
            stopVoice();
            if (clientListener != null) {
                clientListener.onSpeechStopped(conn);
            }
        }
    }

    /**
     * Runs on its own thread: each 100 ms of audio goes to the TV as one payload, and after the
     * last one the voice end.
     */
    private void record(final RemoteConnection conn) {
        AudioRecord mic = null;
        try {
            int size = Math.max(VOICE_CHUNK, AudioRecord.getMinBufferSize(VOICE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT));
            mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, VOICE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            mic.startRecording();
            byte[] chunk = new byte[VOICE_CHUNK];
            while (recording) {
                int read = mic.read(chunk, 0, chunk.length);
                if (read <= 0) {
                    break;
                }
                conn.queueVoicePayload(Arrays.copyOf(chunk, read));
                final int level = soundLevel(chunk, read);
                mainHandler.post(() -> {
                    if (conn == connection && voiceActive && clientListener != null) {
                        clientListener.onSoundLevel(conn, level);
                    }
                });
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Recording failed", e);
        } finally {
            if (mic != null) {
                mic.release();
            }
        }
        conn.requestVoiceEnd();
    }

    /**
     * The loudness of 16-bit little-endian samples, 0 (60 dB below full scale or quieter) to 100
     * (full scale).
     */
    private static int soundLevel(byte[] pcm, int length) {
        double sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / Math.max(1, length / 2));
        double db = 20 * Math.log10(Math.max(rms, 1) / 32768);
        return (int) Math.max(0, Math.min(100, (db + 60) * 100 / 60));
    }

    @Override
    public boolean isVoiceActive() {
        return voiceActive;
    }
}
