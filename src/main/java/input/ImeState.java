package input;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

/**
 * The TV's text field as the phone's keyboard sees it.
 */
public class ImeState {
    public final EditorInfo editorInfo;
    public final ExtractedText extractedText;

    public ImeState(EditorInfo editorInfo, ExtractedText extractedText) {
        this.editorInfo = editorInfo;
        this.extractedText = extractedText;
    }
}
