package protocol;

/**
 * The TV app that takes the remote's input once the session is active.
 */
public class RemoteInputData {
    public final String packageName;
    public final String label;

    public RemoteInputData(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }
}
