package a.c.i.philips;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The keyboard field of the remote screen. What the phone's keyboard does to it goes to the
 * interceptor, which forwards it to the TV's text field.
 */
public class ImeInterceptView extends EditText {

    /**
     * The input connection the phone's keyboard talks to while this field has focus.
     */
    public interface InputInterceptor extends InputConnection {
    }

    private InputInterceptor interceptor;
    /**
     * The TV field's editor attributes; null while there are none.
     */
    private EditorInfo editorInfo;

    public ImeInterceptView(Context context) {
        super(context);
    }

    public ImeInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeInterceptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInterceptor(InputInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Takes the TV field's editor attributes (input type, IME options, hint); null clears them.
     */
    public void setEditorInfo(EditorInfo editorInfo) {
        this.editorInfo = editorInfo;
        setHint(editorInfo == null ? null : editorInfo.hintText);
        if (hasFocus()) {
            inputMethods().restartInput(this);
        }
    }

    /**
     * Offers the TV field's completions to the phone's keyboard.
     */
    public void setCompletions(CompletionInfo[] completions) {
        inputMethods().displayCompletions(this, completions);
    }

    /**
     * Focuses the field and opens the phone's keyboard.
     */
    public void show() {
        requestFocus();
        post(() -> inputMethods().showSoftInput(this, InputMethodManager.SHOW_IMPLICIT));
    }

    /**
     * Closes the phone's keyboard and ends the input session.
     */
    public void reset() {
        inputMethods().hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
    }

    private InputMethodManager inputMethods() {
        return getContext().getSystemService(InputMethodManager.class);
    }

    /**
     * The keyboard starts on the TV field's text as the interceptor knows it, with the TV field's
     * attributes, and talks to both this field and the interceptor.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        ExtractedText tvField = interceptor == null ? null : interceptor.getExtractedText(new ExtractedTextRequest(), 0);
        if (tvField != null && tvField.text != null && !TextUtils.equals(tvField.text, getText())) {
            setText(tvField.text);
            setSelection(Math.min(tvField.selectionStart, length()), Math.min(tvField.selectionEnd, length()));
        }
        InputConnection box = super.onCreateInputConnection(outAttrs);
        if (editorInfo != null) {
            outAttrs.inputType = editorInfo.inputType;
            outAttrs.imeOptions = editorInfo.imeOptions;
            outAttrs.hintText = editorInfo.hintText;
        }
        return box == null || interceptor == null ? box : new Forwarding(box);
    }

    /**
     * Applies each edit to this field and hands it to the interceptor; questions about the text
     * go to the interceptor, and key events to it first (the field gets those it leaves).
     */
    private final class Forwarding implements InputConnection {
        private final InputConnection box;

        Forwarding(InputConnection box) {
            this.box = box;
        }

        @Override
        public boolean beginBatchEdit() {
            box.beginBatchEdit();
            return interceptor.beginBatchEdit();
        }

        @Override
        public boolean endBatchEdit() {
            box.endBatchEdit();
            return interceptor.endBatchEdit();
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            box.commitText(text, newCursorPosition);
            return interceptor.commitText(text, newCursorPosition);
        }

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            box.commitCompletion(text);
            return interceptor.commitCompletion(text);
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correctionInfo) {
            return box.commitCorrection(correctionInfo);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            box.setComposingText(text, newCursorPosition);
            return interceptor.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            box.setComposingRegion(start, end);
            return interceptor.setComposingRegion(start, end);
        }

        @Override
        public boolean finishComposingText() {
            box.finishComposingText();
            return interceptor.finishComposingText();
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            box.deleteSurroundingText(beforeLength, afterLength);
            return interceptor.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            return interceptor.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }

        @Override
        public boolean setSelection(int start, int end) {
            box.setSelection(start, end);
            return interceptor.setSelection(start, end);
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            box.performEditorAction(editorAction);
            return interceptor.performEditorAction(editorAction);
        }

        /**
         * The field pastes or cuts first, so the interceptor can send what it then holds.
         */
        @Override
        public boolean performContextMenuAction(int id) {
            boolean done = box.performContextMenuAction(id);
            return interceptor.performContextMenuAction(id) || done;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            return interceptor.sendKeyEvent(event) || box.sendKeyEvent(event);
        }

        @Override
        public CharSequence getTextBeforeCursor(int n, int flags) {
            return interceptor.getTextBeforeCursor(n, flags);
        }

        @Override
        public CharSequence getTextAfterCursor(int n, int flags) {
            return interceptor.getTextAfterCursor(n, flags);
        }

        @Override
        public CharSequence getSelectedText(int flags) {
            return interceptor.getSelectedText(flags);
        }

        @Override
        public int getCursorCapsMode(int reqModes) {
            return interceptor.getCursorCapsMode(reqModes);
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            return interceptor.getExtractedText(request, flags);
        }

        @Override
        public boolean requestCursorUpdates(int cursorUpdateMode) {
            return interceptor.requestCursorUpdates(cursorUpdateMode);
        }

        @Override
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
            return interceptor.commitContent(inputContentInfo, flags, opts);
        }

        @Override
        public boolean clearMetaKeyStates(int states) {
            return box.clearMetaKeyStates(states);
        }

        @Override
        public boolean reportFullscreenMode(boolean enabled) {
            return box.reportFullscreenMode(enabled);
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            return box.performPrivateCommand(action, data);
        }

        @Override
        public Handler getHandler() {
            return box.getHandler();
        }

        @Override
        public void closeConnection() {
            box.closeConnection();
            interceptor.closeConnection();
        }
    }
}
