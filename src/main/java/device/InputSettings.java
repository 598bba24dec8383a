package device;

/**
 * Keyboard input settings.
 */
public final class InputSettings {
    /**
     * When set, cut and paste in the keyboard field are not resent to the TV as the whole field.
     */
    public static boolean pasteHandlingDisabled = false;

    private InputSettings() {
    }
}
