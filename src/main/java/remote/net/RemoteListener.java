/*
 * Declares what a remote connection reports to its owner. First come the connection's lifecycle
 * and its failures: connecting, the TLS handshake, writes, and protocol error codes. Then come the
 * TV's input-method messages, which mirror ImeEventSink with two differences. Its five
 * cursor-query answers collapse into three onResponse overloads, told apart only by argument type.
 * It also has no command, key-event or ping callback.
 */
package remote.net;

import android.os.Bundle;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import java.util.Map;

import protocol.ImeState;
import protocol.RemoteInputData;

/**
 * Receives a RemoteConnection's connection events and the TV's messages. Most calls arrive on the
 * UI handler; onResponse arrives on the thread that decoded the message.
 */
public interface RemoteListener {
    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onHandshakeCompleted();

    void onHandshakeFailed(Exception e);

    void onConnectFailed(Exception e);

    void onWriteFailed(Exception e);

    void onProtocolError(int errorCode);

    void onActive(int version, String localizedLabel, RemoteInputData inputData);

    void onState(ImeState state);

    void onStartInput(EditorInfo editorInfo, boolean restarting, ExtractedText extractedText, boolean stableToHost);

    void onFinishInput();

    void onImeOptions(int imeOptions);

    void onCompletions(CompletionInfo[] completions);

    void onProcessFlag(boolean process);

    void onPrivateCommand(int actionCode, Bundle data);

    void onKeyPressed(byte keyCode);

    void onKeyReleased(byte keyCode);

    void onResponse(long requestId, int capsMode);

    /**
     * A single overload serves every answer that carries a CharSequence, so requestId is the only
     * thing that matches such an answer to its query.
     */
    void onResponse(long requestId, CharSequence text);

    void onResponse(long requestId, ExtractedText text);

    void onVoiceStart();

    void onVoiceEnd();

    void onErrorCode(int errorCode);

    void onResult(String responseId, String recognizedText, int confidence, int finality, Map mapData);

    void onData(String responseId, int error, int finality, byte[] responseData);

    void onError(String errorReason, int errorCode);
}
