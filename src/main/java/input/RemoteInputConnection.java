package input;

import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

/**
 * What the remote screen sends to the TV: keys, keyboard edits on the TV's text field, and voice.
 * Key actions are KeyEvent actions (0 down, 1 up).
 */
public interface RemoteInputConnection {
    void sendKey(int keyCode, int action);

    void beginBatchEdit();

    void endBatchEdit();

    void commitCompletion(CompletionInfo completionInfo);

    void commitText(CharSequence text, int newCursorPosition);

    void deleteSurroundingText(int beforeLength, int afterLength);

    void finishComposingText();

    void setComposingRegion(int start, int end);

    void setComposingText(CharSequence text, int newCursorPosition);

    void setSelection(int start, int end);

    void performEditorAction(int editorAction);

    void requestCursorUpdates(int cursorUpdateMode);

    int getCursorCapsMode(int reqModes);

    ExtractedText getExtractedText(ExtractedTextRequest request, int flags);

    CharSequence getSelectedText(int flags);

    CharSequence getTextAfterCursor(int length, int flags);

    CharSequence getTextBeforeCursor(int length, int flags);

    void startVoice();

    void stopVoice();

    boolean isVoiceActive();
}
