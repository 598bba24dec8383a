/*
 * Declares a callback for each kind of message the TV sends: session activation and state, the
 * input field starting and finishing, editor options and completions, keys, answers to cursor
 * queries, voice recognition results, errors and pings. FrameDecoder calls onPing when a parsed
 * message carries a ping request. ConnectionStatus.pingResponse holds the bytes of the reply to
 * that request.
 */
package protocol;

import android.os.Bundle;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import java.util.Map;

/**
 * Receives the events decoded from the TV's messages. Methods are called on the thread that
 * decodes.
 */
public interface ImeEventSink {
    void onActive(int version, String localizedLabel, RemoteInputData inputData);

    void onState(ImeState state);

    void onStartInput(EditorInfo editorInfo, boolean restarting, ExtractedText extractedText, boolean stableToHost);

    void onFinishInput();

    void onImeOptions(int imeOptions);

    void onCompletions(CompletionInfo[] completions);

    void onProcessFlag(boolean process);

    void onPrivateCommand(int actionCode, Bundle data);

    void onCommand(String command);

    void onKeyPressed(byte keyCode);

    void onKeyReleased(byte keyCode);

    void onKeyEvent(byte keyCode);

    /**
     * Each of these five answers passes its requestId through unchanged. RemoteListener has one
     * onResponse overload for each argument shape: int, CharSequence and ExtractedText.
     */
    void onCursorCapsMode(long requestId, int capsMode);

    void onTextBeforeCursor(long requestId, CharSequence text);

    void onTextAfterCursor(long requestId, CharSequence text);

    void onSelectedText(long requestId, CharSequence text);

    void onExtractedText(long requestId, ExtractedText text);

    void onVoiceStart();

    void onVoiceEnd();

    void onResult(String responseId, String recognizedText, int confidence, int finality, Map mapData);

    void onData(String responseId, int error, int finality, byte[] responseData);

    void onError(String errorReason, int errorCode);

    void onErrorCode(int errorCode);

    void onPing();
}
