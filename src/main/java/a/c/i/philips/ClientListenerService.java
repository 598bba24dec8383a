package a.c.i.philips;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import java.util.Map;

import device.DeviceInfo;
import input.ImeState;
import input.RemoteInputConnection;
import remote.net.RemoteConnection;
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

    private final IBinder binder = new LocalBinder();
    private ClientCallback clientListener;
    private ConnectionState connectionState = ConnectionState.NO_CONNECTION;
    /**
     * The session with the stored TV; null while there is none.
     */
    private RemoteConnection connection;
    private boolean voiceActive;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceInfo device = ConnectionStore.loadDevice(this);
        if (device != null && connection == null) {
            connect(device);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        resetConnection();
        super.onDestroy();
    }

    private void connect(DeviceInfo device) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setClientListener(ClientCallback clientListener) {
        this.clientListener = clientListener;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Turns the session's status reports to the bound screen on or off.
     */
    public void setStatusUpdates(boolean enabled) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * Closes the current session, if any.
     */
    public void resetConnection() {
        RemoteConnection conn = connection;
        connection = null;
        if (conn != null) {
            conn.requestDisconnect();
        }
    }

    /**
     * Completes pairing with the code the TV shows.
     */
    public void sendPairingSecret(String secret) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void cancelPairing() {
        throw new UnsupportedOperationException("issue 5");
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
