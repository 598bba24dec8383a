package protocol;

/**
 * The TV's input state as received on the remote channel: the counters that outgoing edits must
 * echo, and the focused text field's content and selection.
 */
public class ImeState {
    public final int imeCounter;
    public final int fieldCounter;
    public final String text;
    public final int selectionStart;
    public final int selectionEnd;

    public ImeState(int imeCounter, int fieldCounter, String text, int selectionStart, int selectionEnd) {
        this.imeCounter = imeCounter;
        this.fieldCounter = fieldCounter;
        this.text = text;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }
}
