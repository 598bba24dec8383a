/*
 * Maps each remote key to the name the device expects in a keypress path. getCode returns that
 * name.
 */
package roku;

/**
 * Roku External Control Protocol keys; each code is the key's name in /keypress/ URLs.
 */
public enum RokuKey {
    POWER_OFF("PowerOff"),
    INPUTTUNER("InputTuner"),
    INPUTAV1("InputAV1"),
    INPUTHDMI1("InputHDMI1"),
    INPUTHDMI2("InputHDMI2"),
    INPUTHDMI3("InputHDMI3"),
    INPUTHDMI4("InputHDMI4"),
    BACK("Back"),
    HOME("Home"),
    UP("Up"),
    DOWN("Down"),
    LEFT("Left"),
    RIGHT("Right"),
    SELECT("Select"),
    INTANT_REPLAY("InstantReplay"),
    INFO("Info"),
    REV("Rev"),
    PLAY("Play"),
    FWD("Fwd"),
    VOLUME_UP("VolumeUp"),
    VOLUME_DOWN("VolumeDown"),
    VOLUME_MUTE("VolumeMute"),
    CHANNELUP("ChannelUp"),
    CHANNELDOWN("ChannelDown"),
    BACKSPACE("Backspace"),
    LIT_("Lit_");

    private final String code;

    RokuKey(String code) {
        this.code = code;
    }

    /**
     * Callers must use this and not name(), which differs in case and underscores: VOLUME_UP
     * against VolumeUp.
     */
    public String getCode() {
        return code;
    }
}
