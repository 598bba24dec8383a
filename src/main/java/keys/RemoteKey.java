/*
 * Each button constant holds the KeyEvent key code it sends, and getCode returns that code. Some
 * buttons map to a different-sounding key, such as Exit to Back and Enter to D-pad center.
 */
package keys;

import android.view.KeyEvent;

/**
 * Remote buttons and the Android KeyEvent key code each one sends to the TV.
 */
public enum RemoteKey {
    Home(KeyEvent.KEYCODE_HOME),
    /**
     * Exit sends the Back key code; there is no separate exit code.
     */
    Exit(KeyEvent.KEYCODE_BACK),
    Up(KeyEvent.KEYCODE_DPAD_UP),
    Down(KeyEvent.KEYCODE_DPAD_DOWN),
    Left(KeyEvent.KEYCODE_DPAD_LEFT),
    Right(KeyEvent.KEYCODE_DPAD_RIGHT),
    Enter(KeyEvent.KEYCODE_DPAD_CENTER),
    VolumeUp(KeyEvent.KEYCODE_VOLUME_UP),
    VolumeDown(KeyEvent.KEYCODE_VOLUME_DOWN),
    Mute(KeyEvent.KEYCODE_VOLUME_MUTE),
    ChannelUp(KeyEvent.KEYCODE_CHANNEL_UP),
    ChannelDown(KeyEvent.KEYCODE_CHANNEL_DOWN),
    Play(KeyEvent.KEYCODE_MEDIA_PLAY),
    Pause(KeyEvent.KEYCODE_MEDIA_PAUSE),
    Next(KeyEvent.KEYCODE_MEDIA_NEXT),
    Prev(KeyEvent.KEYCODE_MEDIA_PREVIOUS),
    Rewind(KeyEvent.KEYCODE_MEDIA_REWIND),
    Forward(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
    Tv(KeyEvent.KEYCODE_TV),
    TvPower(KeyEvent.KEYCODE_TV_POWER),
    Input(KeyEvent.KEYCODE_TV_INPUT),
    /**
     * Num0 to Num9 map in order to KEYCODE_0 to KEYCODE_9.
     */
    Num0(KeyEvent.KEYCODE_0),
    Num1(KeyEvent.KEYCODE_1),
    Num2(KeyEvent.KEYCODE_2),
    Num3(KeyEvent.KEYCODE_3),
    Num4(KeyEvent.KEYCODE_4),
    Num5(KeyEvent.KEYCODE_5),
    Num6(KeyEvent.KEYCODE_6),
    Num7(KeyEvent.KEYCODE_7),
    Num8(KeyEvent.KEYCODE_8),
    Num9(KeyEvent.KEYCODE_9);

    private final int code;

    RemoteKey(int code) {
        this.code = code;
    }

    /**
     * For example, VolumeUp returns KEYCODE_VOLUME_UP.
     */
    public int getCode() {
        return code;
    }
}
