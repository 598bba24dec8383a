package config;

/**
 * Build-time switches.
 */
public final class DebugFlags {
    /**
     * The remote channel speaks length-prefixed protobuf RemoteMessages. The framed packet mode
     * of RemoteConnection is used only when this is false.
     */
    public static final boolean useProtobuf = true;

    private DebugFlags() {
    }
}
