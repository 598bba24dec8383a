package a.c.i.philips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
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
        throw new UnsupportedOperationException("issue 6");
    }

    public void setCompletions(CompletionInfo[] completions) {
        throw new UnsupportedOperationException("issue 6");
    }

    /**
     * Focuses the field and opens the phone's keyboard.
     */
    public void show() {
        throw new UnsupportedOperationException("issue 6");
    }

    /**
     * Closes the phone's keyboard and ends the input session.
     */
    public void reset() {
        throw new UnsupportedOperationException("issue 6");
    }
}
