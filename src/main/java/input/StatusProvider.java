package input;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

/**
 * Supplies the TV's current text field to the keyboard view.
 */
public interface StatusProvider {
    EditorInfo getEditorInfo();

    ExtractedText getExtractedText();
}
