/*
 * Runs a phone screen that works as a TV remote: buttons, a trackpad, a number pad, voice and a
 * text-entry overlay are each turned into key events or text edits sent through a
 * RemoteInputConnection, which is the bound ClientListenerService once the service connects. The
 * activity starts and binds that service, or first resolves a device passed in the launch intent
 * through DeviceInfo.connect, and follows the session through a callback whose methods move to the
 * UI thread before acting. A numeric connection state, read by getConnectionState and acted on by
 * applyConnectionState, decides whether the remote, idle, pairing or failure UI shows. When a
 * session aborts while the screen is in front, a retry loop on mainHandler starts the service
 * again up to five times, with a doubling wait between attempts. Work that arrives while paused,
 * such as a resolved device, a pairing request, a service start that threw or a due retry, is kept
 * in fields and carried out by onResume.
 */
package i.f.i.philips;

import a.c.i.philips.ClientListenerService;
import a.c.i.philips.ImeInterceptView;
import a.c.i.philips.SpeechOrbView;
import a.c.i.philips.TrackpadView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;

import app.ads.AdManager;
import app.ads.RemoveAdsPrefs;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputContentInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import remote.net.RemoteConnection;

import com.google.firebase.analytics.FirebaseAnalytics;

import device.DeviceInfo;
import device.InputSettings;

import fragments.IdleFragment;
import app.pairing.PairingFragment;
import fragments.RemoteFragment;

import kotlin.Unit;

import input.ImeState;
import input.RemoteInputConnection;
import input.StatusProvider;

import androidx.core.graphics.Insets;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import keys.RemoteKey;

import cysalin.tvremote.philips.activities.InAppActivity;

import app.ads2.NativeAdLoader;

import androidx.core.content.ContextCompat;

import review.ReviewHelper;

import com.google.android.play.core.review.ReviewInfo;

import store.ConnectionStore;

import com.google.android.gms.tasks.Task;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Acts as its own StatusProvider, so the text overlay reads the editor state that the session last
 * delivered, and it also receives device picks from the idle screen and events from the pairing
 * screen.
 */
public class Remote_Android extends AppCompatActivity
        implements IdleFragment.Listener, PairingFragment.OnPairingListener, StatusProvider {
    private static final String TAG = "Remote_Android";
    /**
     * scheduleRetry gives up on its sixth call in one reconnect run, once retryCount has passed
     * this value.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * The wait before the first attempt; each later attempt doubles the wait of the one before it.
     */
    private static final long RETRY_BASE_INTERVAL_MS = 3000;
    /**
     * The pause between a detected abort and the first scheduleRetry call.
     */
    private static final long INITIAL_RETRY_DELAY_MS = 1500;
    /**
     * Set in onCreate. Every listener that vibrates reads it, so those listeners must not fire
     * before onCreate has run.
     */
    public static Vibrator vibrator;
    public static final AtomicBoolean sInitialized = new AtomicBoolean(false);
    /**
     * Static, so the count is shared by every instance of this activity and survives it; each
     * power tap adds one.
     */
    public static int tvPowerPressCount = 0;
    RelativeLayout navPanel;
    private boolean adsRemoved;
    RelativeLayout numberPadPanel;
    AdManager interstitialManager;
    RelativeLayout inAppLayout;
    private LinearLayout permissionBanner;
    ImageButton dpadLeftButton;
    ImageButton dpadRightButton;
    ImageButton dpadDownButton;
    ImageButton dpadUpButton;
    public TextView exitButton;
    public Button homeButton;
    public TextView tvButton;
    public TextView channelUpButton;
    public TextView channelDownButton;
    public ImageView powerButton;
    public TextView enterButton;
    public CheckBox muteCheckBox;
    public TextView volumeUpButton;
    public TextView volumeDownButton;
    public Button playPauseButton;
    public TextView nextButton;
    public TextView prevButton;
    public Button rewindButton;
    public Button forwardButton;
    public Button keyboardButton;
    String[] storagePermissions;
    /**
     * Editor settings from the TV's most recent text-input request, returned through
     * getEditorInfo; clearInputState sets both fields back to null.
     */
    EditorInfo pendingEditorInfo;
    /**
     * The TV's field text and selection. The overlay also writes its own text back here on close,
     * so reopening it shows what was typed.
     */
    ExtractedText pendingExtractedText;
    Fragment currentFragment;
    RelativeLayout fragmentContainer;
    TrackpadView trackpad;
    TextView hintView;
    /**
     * While true, connectivity broadcasts do not reapply the state, and onResume does not start
     * the service by itself.
     */
    public boolean isSuspended;
    int rateUsId;
    /**
     * The text length seen on the previous text change. The hint animates only when the length
     * crosses between zero and non-zero.
     */
    int lastTextLength;
    Handler uiHandler;
    Button numberPadToggleButton;
    SpeechOrbView speechOrb;
    Button disconnectButton;
    private ImeInterceptView imeView;
    Button keypadToggleButton;
    private View imeOverlay;
    LinearLayout keypadLayout;
    RelativeLayout secondaryPanel;
    FirebaseAnalytics analytics;
    /**
     * A one-shot flag. While it is set, the next onSessionAborted is swallowed instead of starting
     * a reconnect. It is set by resetSession, the disconnect button, pairing cancel and the
     * stop-reconnecting button, and cleared by that abort or by onPaired.
     */
    private boolean isConnectionDeferred = false;
    /**
     * Holds the one failure dialog. showConnectionFailedDialog builds no second dialog while this
     * one is showing.
     */
    private AlertDialog activeDialog = null;
    /**
     * Attempts made so far in the current reconnect run. scheduleRetry raises it and
     * resetRetryState sets it back to zero.
     */
    private int retryCount = 0;
    /**
     * While true, applyConnectionState ignores every state except 1, so the retry overlay is not
     * replaced by a failure screen between attempts.
     */
    private boolean isReconnecting = false;
    /**
     * The delay of a reconnect attempt that came due while paused; onResume runs it. 0 when none.
     */
    private long pausedRetryDelay = 0;
    /**
     * Carries only retry work (scheduleRetry, retryConnection, retryIfPending), so resetRetryState
     * can cancel the whole loop with one removeCallbacksAndMessages call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The address from the launch intent. It is cleared when an attempt to resolve it starts, so
     * onResume does not start a second attempt, and it is put back when that attempt fails in the
     * background.
     */
    private String deviceIp = null;
    private String deviceName = null;
    /**
     * Set when startClientService throws; onResume then calls it again.
     */
    private boolean pendingStartService = false;
    /**
     * A device that resolved while the activity was paused. onResume resets the session and
     * connects to it.
     */
    private DeviceInfo pendingDeviceInfo = null;
    /**
     * Chosen from the intent's device_os extra. It selects which of the two service-type paths
     * goes into the connect URI.
     */
    private boolean useAndroidTvService = true;
    /**
     * True when the activity was launched with a device_ip extra. A failure then shows the
     * Retry/Go Back dialog instead of the idle screen, and cancelling pairing closes the activity.
     */
    private boolean hasDeviceTarget = false;
    /**
     * Set when the TV asks for pairing while the screen is paused; onResume shows the pairing
     * screen then.
     */
    private boolean pendingPairing = false;
    /**
     * One reference serves both the "Connecting to" overlay and the reconnect overlay;
     * removeConnectingOverlay takes down whichever one it holds.
     */
    private View connectingOverlay = null;
    public Button[] numberButtons = new Button[10];
    /**
     * A local guess at the TV's playback state used by the play/pause button, not the activity's
     * own pause state. It starts false, so the first tap sends Pause.
     */
    boolean isPaused = false;
    Intent serviceIntent = null;
    ClientListenerService clientService = null;
    // 1 connected, 2 connecting, 3 disconnected, 4 no connection, 5 starting, 6 bound, 7 not bound
    int connectionState = 7;
    /**
     * True between onServiceConnected and unbinding or service loss. startClientService binds only
     * while this is false.
     */
    boolean isServiceBound = false;
    /**
     * True from onSessionReady until the session ends, closes or aborts. Status-update messages
     * and hardware volume keys are dropped while it is false.
     */
    boolean isClientReady = false;
    /**
     * Mirrors the lifecycle: set in onResume and cleared in onPause. Several callbacks park their
     * work instead of touching the UI while it is false.
     */
    boolean isResumed = false;
    PairingFragment pairingFragment = null;
    RemoteFragment mainFragment = null;
    private IdleFragment idleFragment = null;
    /**
     * The state last handed to applyConnectionState. Setting it to -1 makes the next
     * refreshConnectionStatus apply the state even when it has not changed.
     */
    int lastStateCode = 0;
    /**
     * Assigned to this activity by enterConnectedState and cleared in onDestroy. setTextInputMode
     * reads the editor info and text through it.
     */
    StatusProvider statusProvider = null;
    /**
     * The overlay toggle state used by toggleImeView; setTextInputMode writes it on every call.
     */
    boolean isTextInputActive = false;
    private boolean keyboardRequested = false;
    /**
     * The target of every key and text edit. It is the service while bound and null otherwise, and
     * each sender checks it for null first.
     */
    RemoteInputConnection inputConnection = null;
    /**
     * Set true by onPaired. The keyboard button starts disabled in onCreate and onPaired enables
     * it along with every other control.
     */
    boolean isConnected = false;
    /**
     * Holds only the delayed in-app review request. onDestroy clears it, but resetRetryState
     * leaves it alone.
     */
    private final Handler delayedHandler = new Handler(Looper.getMainLooper());
    private int lastStatus = 0;
    /**
     * A center press and its release are sent as separate down and up events, so holding the pad
     * keeps the key down on the TV. Other keys go out as an immediate down-up pair. Every method
     * does nothing while no input connection is set.
     */
    private TrackpadView.TrackpadListener trackpadListener = new TrackpadView.TrackpadListener() {
        @Override
        public void onCenterDown() {
            if (Remote_Android.this.inputConnection != null) {
                Remote_Android.this.inputConnection.sendKey(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
            }
        }

        @Override
        public void onKeyPress(int keyCode) {
            if (Remote_Android.this.inputConnection != null) {
                Remote_Android.this.inputConnection.sendKey(keyCode, KeyEvent.ACTION_DOWN);
                Remote_Android.this.inputConnection.sendKey(keyCode, KeyEvent.ACTION_UP);
            }
        }

        @Override
        public void onCenterUp() {
            if (Remote_Android.this.inputConnection != null) {
                Remote_Android.this.inputConnection.sendKey(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
            }
        }
    };
    /**
     * Each of the single-key listeners below sends a tap and then vibrates for 5 ms. The vibration
     * happens even when sendKeyCode drops the key because no connection is set.
     */
    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Remote_Android.this.sendKeyCode(RemoteKey.Input.getCode());
            Remote_Android.vibrator.vibrate(5L);
        }
    };
    private View.OnClickListener tvClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Remote_Android.this.sendKeyCode(RemoteKey.Tv.getCode());
            Remote_Android.vibrator.vibrate(5L);
        }
    };
    private View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Remote_Android.this.muteCheckBox.isChecked()) {
                Remote_Android.this.sendKeyCode(RemoteKey.Mute.getCode());
                Remote_Android.vibrator.vibrate(5L);
            } else if (!Remote_Android.this.muteCheckBox.isChecked()) {
                Remote_Android.this.sendKeyCode(RemoteKey.Mute.getCode());
                Remote_Android.vibrator.vibrate(5L);
            }
        }
    };
    /**
     * Shared by several buttons and told apart by view id: volume_down and v_down send VolumeDown,
     * volume_up and v_up send VolumeUp, and any other id does nothing.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.volume_down) {
                Remote_Android.this.sendKeyCode(RemoteKey.VolumeDown.getCode());
                Remote_Android.vibrator.vibrate(5L);
                return;
            }
            if (id == R.id.volume_up) {
                Remote_Android.this.sendKeyCode(RemoteKey.VolumeUp.getCode());
                Remote_Android.vibrator.vibrate(5L);
                return;
            }
            if (id == R.id.v_up) {
                Remote_Android.this.sendKeyCode(RemoteKey.VolumeUp.getCode());
                Remote_Android.vibrator.vibrate(5L);
                return;
            }
            if (id == R.id.v_down) {
                Remote_Android.this.sendKeyCode(RemoteKey.VolumeDown.getCode());
                Remote_Android.vibrator.vibrate(5L);
            }
        }
    };
    /**
     * Sends Play or Pause by the local guess and then flips it, so the guess can drift from the TV
     * if playback changes there.
     */
    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Remote_Android.this.isPaused) {
                Remote_Android.this.sendKeyCode(RemoteKey.Play.getCode());
                Remote_Android.vibrator.vibrate(5L);
                Remote_Android.this.isPaused = false;
            } else {
                Remote_Android.this.sendKeyCode(RemoteKey.Pause.getCode());
                Remote_Android.vibrator.vibrate(5L);
                Remote_Android.this.isPaused = true;
            }
        }
    };
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Remote_Android.this.sendKeyCode(RemoteKey.Next.getCode());
            Remote_Android.vibrator.vibrate(5L);
        }
    };
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Remote_Android.this.sendKeyCode(RemoteKey.Prev.getCode());
            Remote_Android.vibrator.vibrate(5L);
        }
    };
    private View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Remote_Android.this.sendKeyCode(RemoteKey.Rewind.getCode());
            Remote_Android.vibrator.vibrate(5L);
        }
    };
    private View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Remote_Android.this.sendKeyCode(RemoteKey.Forward.getCode());
            Remote_Android.vibrator.vibrate(5L);
        }
    };
    /**
     * Switches between the trackpad panel and the navigation panel; the number pad is hidden
     * either way. Leaving the trackpad also brings back the secondary panel.
     */
    private View.OnClickListener keypadToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            vibrator.vibrate(3L);
            if (keypadLayout.getVisibility() == View.VISIBLE) {
                keypadLayout.setVisibility(View.GONE);
                navPanel.setVisibility(View.VISIBLE);
                secondaryPanel.setVisibility(View.VISIBLE);
                numberPadPanel.setVisibility(View.GONE);
            } else {
                keypadLayout.setVisibility(View.VISIBLE);
                navPanel.setVisibility(View.GONE);
                numberPadPanel.setVisibility(View.GONE);
            }
            if (numberPadPanel.getVisibility() == View.VISIBLE) {
                keypadLayout.setVisibility(View.VISIBLE);
                secondaryPanel.setVisibility(View.VISIBLE);
                numberPadPanel.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Opening the number pad hides the trackpad and navigation panels. Closing it restores the
     * navigation and secondary panels and keeps the trackpad hidden.
     */
    private View.OnClickListener numberPadToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            vibrator.vibrate(3L);
            if (numberPadPanel.getVisibility() == View.VISIBLE) {
                keypadLayout.setVisibility(View.GONE);
                navPanel.setVisibility(View.VISIBLE);
                secondaryPanel.setVisibility(View.VISIBLE);
                numberPadPanel.setVisibility(View.GONE);
                return;
            }
            numberPadPanel.setVisibility(View.VISIBLE);
            keypadLayout.setVisibility(View.GONE);
            navPanel.setVisibility(View.GONE);
        }
    };
    private View.OnClickListener speechClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Remote_Android.this.onVoiceButtonClicked();
            Remote_Android.vibrator.vibrate(5L);
        }
    };
    private View.OnClickListener keyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Remote_Android.this.toggleImeView();
        }
    };
    /**
     * Binding callback for ClientListenerService. It keeps clientService, the bound flag,
     * connectionState and inputConnection in step, then lets refreshConnectionStatus act on any
     * change.
     */
    private ServiceConnection clientServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for an in-process service that returns its LocalBinder.
            clientService = ((ClientListenerService.LocalBinder) binder).getService();
            clientService.setClientListener(clientListener);
            isServiceBound = true;
            // State 6 makes getConnectionState ask the service for the live connection state
            // instead of using the stored code.
            connectionState = 6;
            setInputConnection(clientService);
            refreshConnectionStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            clientService = null;
            isServiceBound = false;
            connectionState = 7;
            setInputConnection(null);
            refreshConnectionStatus();
        }
    };
    // Message 1 turns status updates on, message 2 turns them off.
    private final Handler clientMessageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == 1) {
                // Skipped when the service is gone or the session is not ready, so a message
                // queued before a disconnect does nothing.
                if (clientService != null && isClientReady) {
                    clientService.setStatusUpdates(true);
                }
            } else if (what == 2) {
                if (clientService != null && isClientReady) {
                    clientService.setStatusUpdates(false);
                }
            }
        }
    };
    /**
     * Session events from the service. Each handled event is posted to the UI thread with
     * runOnUiThread before it touches views or fields.
     */
    private final ClientListenerService.ClientCallback clientListener = new ClientListenerService.ClientCallback() {
        private boolean speechActive = false;

        @Override
        public void onRawMessage(RemoteConnection conn, String type, Map params, byte[] data) {
        }

        @Override
        public void onStatusCode(RemoteConnection conn, int code) {
        }

        @Override
        public void onStatusExtra(RemoteConnection conn, int code, Bundle extra) {
        }

        @Override
        public void onImeState(RemoteConnection conn, ImeState state) {
        }

        @Override
        public void onCompletions(RemoteConnection conn, final CompletionInfo[] completions) {
            // Passes the TV's suggestions to the text overlay if one is open.
            runOnUiThread(() -> onCompletionInfo(completions));
        }

        @Override
        public void onSessionEnded(RemoteConnection conn, int reason) {
            // Clears the saved device before reapplying the state, so a later launch does not
            // reuse a session that ended.
            runOnUiThread(() -> {
                isClientReady = false;
                notifyDeviceChanged();
                applyConnectionState(getConnectionState());
            });
        }

        @Override
        public void onSessionReady(RemoteConnection conn) {
            // Status updates start here only when the screen is resumed; otherwise onResume starts
            // them.
            runOnUiThread(() -> {
                isClientReady = true;
                if (isResumed) {
                    scheduleStatusUpdate();
                }
            });
        }

        @Override
        public void onSessionStatus(RemoteConnection conn) {
            // refreshConnectionStatus acts only if the mapped state differs from lastStateCode.
            runOnUiThread(() -> refreshConnectionStatus());
        }

        @Override
        public void onPaired(RemoteConnection conn) {
            // Resetting retry state first cancels any pending attempt on mainHandler, so a retry
            // cannot restart the service after the pairing succeeded.
            runOnUiThread(() -> {
                resetRetryState();
                // A deliberate disconnect's own abort has come by now; a flag no abort consumed
                // must not swallow this session's loss.
                isConnectionDeferred = false;
                removeConnectingOverlay();
                reconnectMessage = null;
                isConnected = true;
                // Every remote control starts enabled here. onCreate disables only the keyboard
                // button, so this is the point at which text entry becomes available.
                powerButton.setEnabled(true);
                numberPadToggleButton.setEnabled(true);
                speechOrb.setEnabled(true);
                channelUpButton.setEnabled(true);
                channelDownButton.setEnabled(true);
                enterButton.setEnabled(true);
                dpadUpButton.setEnabled(true);
                dpadLeftButton.setEnabled(true);
                dpadRightButton.setEnabled(true);
                exitButton.setEnabled(true);
                dpadDownButton.setEnabled(true);
                homeButton.setEnabled(true);
                tvButton.setEnabled(true);
                volumeUpButton.setEnabled(true);
                volumeDownButton.setEnabled(true);
                playPauseButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                rewindButton.setEnabled(true);
                forwardButton.setEnabled(true);
                keyboardButton.setEnabled(true);
                muteCheckBox.setEnabled(true);
                // Writes 2 to the same preference that onCreate reads into rateUsId on the next
                // launch.
                getSharedPreferences("android_rate_us", Context.MODE_PRIVATE).edit().putInt("android_rate_us_id", 2).apply();
                Toast t = Toast.makeText(getApplicationContext(), "Connection Successful", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                // Posted on delayedHandler, which onDestroy clears and resetRetryState does not.
                // It fires 70 s after pairing.
                delayedHandler.postDelayed(() -> requestInAppReviewFlow(), 70000L);
                refreshConnectionStatus();
            });
        }

        @Override
        public void onSessionClosed(RemoteConnection conn) {
            // Only marks the session not ready; unlike onSessionEnded it keeps the saved device.
            runOnUiThread(() -> {
                isClientReady = false;
                refreshConnectionStatus();
            });
        }

        @Override
        public void onMuteChanged(RemoteConnection conn, boolean muted) {
        }

        @Override
        public void onSessionAborted(RemoteConnection conn) {
            // Decides whether a lost session starts the retry loop.
            runOnUiThread(() -> {
                isClientReady = false;
                // The flag covers exactly one abort: the one a deliberate reset or disconnect
                // causes. It is cleared as it is consumed.
                if (isConnectionDeferred) {
                    isConnectionDeferred = false;
                    return;
                }
                // No retry while paused, while finishing or while a voice capture runs.
                // startReconnecting does nothing if a run is already in progress.
                if (isResumed && hasActiveWindow() && !isVoiceRunning()) {
                    startReconnecting();
                }
            });
        }

        @Override
        public void onError(RemoteConnection conn, Exception ex) {
        }

        @Override
        public void onFocusLost(RemoteConnection conn) {
            // The TV's text field lost focus, so the local overlay closes, writing its text back
            // into pendingExtractedText.
            runOnUiThread(() -> hideImeView());
        }

        @Override
        public void onPairingRequired(RemoteConnection conn) {
            // When paused, the request is parked in pendingPairing and onResume shows the pairing
            // screen.
            runOnUiThread(() -> {
                if (isResumed) {
                    removeConnectingOverlay();
                    showPairingFragment();
                    return;
                }
                pendingPairing = true;
            });
        }

        @Override
        public void onTextInputReady(RemoteConnection conn, final EditorInfo editorInfo,
                                     boolean multiline, final ExtractedText extractedText) {
            // Stores the TV's editor state before opening the overlay, because setTextInputMode
            // reads it through getEditorInfo and getExtractedText.
            runOnUiThread(() -> {
                pendingExtractedText = extractedText;
                pendingEditorInfo = editorInfo;
                showImeView();
            });
        }

        @Override
        public void onSpeechStopped(RemoteConnection conn) {
            // Stopping and starting the orb follow the TV's speech events, not the local button
            // press.
            runOnUiThread(() -> {
                speechActive = false;
                stopSpeechOrb();
            });
        }

        @Override
        public void onSpeechStarted(RemoteConnection conn) {
            runOnUiThread(() -> {
                speechActive = false;
                startSpeechOrb();
            });
        }

        @Override
        public void onSoundLevel(RemoteConnection conn, final int level) {
            // Each level report updates the orb's animation.
            runOnUiThread(() -> {
                setSoundLevel(level);
                speechActive = true;
            });
        }

        @Override
        public void onServiceLost() {
            // Reuses the unbind cleanup, so losing the service clears clientService, the input
            // connection and the state exactly as an unbind does.
            runOnUiThread(() -> clientServiceConnection.onServiceDisconnected(null));
        }
    };
    /**
     * On a connectivity broadcast that reports a network while the session is not in state 1,
     * reapplies the current state so the failure or idle UI follows the network change.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && getConnectionState() != 1) {
                // Skipped while suspended, matching onResume, which also does not connect in that
                // case.
                if (!isSuspended) {
                    applyConnectionState(getConnectionState());
                }
            }
        }
    };
    /**
     * The overlay's input connection. Each edit is forwarded to inputConnection and returns true
     * only when it was forwarded; with no connection the call returns false, or 0 or null for
     * queries.
     */
    private final ImeInterceptView.InputInterceptor imeInterceptor = new ImeInterceptView.InputInterceptor() {
        @Override
        public boolean beginBatchEdit() {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.beginBatchEdit();
            return true;
        }

        @Override
        public boolean commitCompletion(CompletionInfo completionInfo) {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.commitCompletion(completionInfo);
            return true;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.commitText(text, newCursorPosition);
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.deleteSurroundingText(beforeLength, afterLength);
            return true;
        }

        @Override
        public boolean endBatchEdit() {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.endBatchEdit();
            return true;
        }

        @Override
        public boolean finishComposingText() {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.finishComposingText();
            return true;
        }

        // Without a connection no capitalisation mode is reported, so the keyboard gets no
        // auto-caps hint.
        @Override
        public int getCursorCapsMode(int reqModes) {
            if (Remote_Android.this.inputConnection != null) {
                return Remote_Android.this.inputConnection.getCursorCapsMode(reqModes);
            }
            return 0;
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            // Text queries are answered from the TV's side, not from the local view's buffer.
            if (Remote_Android.this.inputConnection != null) {
                return Remote_Android.this.inputConnection.getExtractedText(request, flags);
            }
            return null;
        }

        @Override
        public CharSequence getSelectedText(int flags) {
            if (Remote_Android.this.inputConnection != null) {
                return Remote_Android.this.inputConnection.getSelectedText(flags);
            }
            return null;
        }

        @Override
        public CharSequence getTextAfterCursor(int length, int flags) {
            if (Remote_Android.this.inputConnection != null) {
                return Remote_Android.this.inputConnection.getTextAfterCursor(length, flags);
            }
            return null;
        }

        @Override
        public CharSequence getTextBeforeCursor(int length, int flags) {
            if (Remote_Android.this.inputConnection != null) {
                return Remote_Android.this.inputConnection.getTextBeforeCursor(length, flags);
            }
            return null;
        }

        @Override
        public boolean performContextMenuAction(int id) {
            // Requires the local view because the text resent to the TV is read from it.
            if (Remote_Android.this.imeView == null) {
                return false;
            }
            // Cut and paste are forwarded by resending the whole field content.
            if ((id == android.R.id.cut || id == android.R.id.paste) && !InputSettings.pasteHandlingDisabled) {
                // 99999 is used as an end past any practical field length, so the region covers
                // the whole TV field and the new cursor lands at its end. These calls go through
                // this interceptor, so each one returns false when no connection is set.
                setComposingRegion(0, 99999);
                setComposingText(Remote_Android.this.imeView.getText(), 99999);
                finishComposingText();
                // Moves the local cursor to the end to match the cursor position sent to the TV.
                Remote_Android.this.imeView.setSelection(Remote_Android.this.imeView.getText().length());
                return true;
            }
            return false;
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.performEditorAction(editorAction);
            return true;
        }

        @Override
        public boolean requestCursorUpdates(int cursorUpdateMode) {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.requestCursorUpdates(cursorUpdateMode);
            return true;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent keyEvent) {
            // Back is not forwarded; returning false lets the local view handle it.
            if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK && Remote_Android.this.inputConnection != null) {
                Remote_Android.this.inputConnection.sendKey(keyEvent.getKeyCode(), keyEvent.getAction());
                return true;
            }
            return false;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.setComposingRegion(start, end);
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.setComposingText(text, newCursorPosition);
            return true;
        }

        @Override
        public boolean setSelection(int start, int end) {
            if (Remote_Android.this.inputConnection == null) {
                return false;
            }
            Remote_Android.this.inputConnection.setSelection(start, end);
            return true;
        }

        // The operations below are not forwarded: they report failure, or return no handler, and
        // change nothing.
        @Override
        public boolean clearMetaKeyStates(int states) {
            return false;
        }

        @Override
        public void closeConnection() {
        }

        @Override
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
            return false;
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correctionInfo) {
            return false;
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            return false;
        }

        @Override
        public Handler getHandler() {
            return null;
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            return false;
        }

        @Override
        public boolean reportFullscreenMode(boolean enabled) {
            return false;
        }
    };
    /**
     * Non-null only while the reconnect overlay is up. That is how showReconnectingOverlay tells
     * it apart from the plain connecting overlay, which also lives in connectingOverlay.
     */
    private TextView reconnectMessage = null;

    /**
     * Removing queued messages first keeps a pending delayed "off" from undoing this "on".
     */
    private void scheduleStatusUpdate() {
        clientMessageHandler.removeCallbacksAndMessages(null);
        clientMessageHandler.sendEmptyMessage(1);
    }

    /**
     * Sets an update listener on the animator that blends the text color from the view's current
     * color to the target color, so the color changes along with the scale and fade.
     */
    private void animateTextColor(ViewPropertyAnimator animator, TextView view, int color) {
        // Only the RGB channels are taken. The alpha of both colors is dropped and every frame is
        // drawn fully opaque.
        final int targetRed = (color & 0xff0000) >> 16;
        final int targetGreen = (color & 0xff00) >> 8;
        final int targetBlue = color & 0xff;
        final int startRed = (view.getCurrentTextColor() & 0xff0000) >> 16;
        final int startGreen = (view.getCurrentTextColor() & 0xff00) >> 8;
        final int startBlue = view.getCurrentTextColor() & 0xff;
        animator.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Linear blend per channel: value = target × fraction + start × (1 − fraction),
                // truncated to an int and masked to 0–255.
                float fraction = animation.getAnimatedFraction();
                float inverse = 1.0F - fraction;
                int red = (int) (targetRed * fraction + startRed * inverse) & 0xff;
                int green = (int) (targetGreen * fraction + startGreen * inverse) & 0xff;
                int blue = (int) (inverse * startBlue + targetBlue * fraction) & 0xff;
                // As an int, -16777216 is 0xFF000000, so this adds a full alpha byte. Example:
                // from white 0xFFFFFFFF to 0xFF336699 at fraction 0.5 gives red 153, green 178 and
                // blue 204, which is 0xFF99B2CC.
                Remote_Android.this.hintView.setTextColor(blue + ((red << 16) - 16777216 + (green << 8)));
            }
        });
    }

    /**
     * Pushes the state into the remote fragment only when the screen is resumed, the fragment has
     * a live view and it is the fragment on screen.
     */
    private void refreshRemoteFragment() {
        if (this.isResumed && isFragmentReady(this.mainFragment) && (this.currentFragment instanceof RemoteFragment)) {
            this.mainFragment.updateState(getConnectionState());
        }
    }

    /**
     * Calls applyConnectionState only on a change, so repeated status events do not rebuild
     * fragments or dialogs. Setting lastStateCode to -1 forces the next call through.
     */
    private void refreshConnectionStatus() {
        int state = getConnectionState();
        if (this.lastStateCode != state) {
            this.lastStateCode = state;
            applyConnectionState(state);
        }
    }

    /**
     * Ends the reconnect run and cancels every queued retry step. It does not touch delayedHandler
     * or the overlay.
     */
    private void resetRetryState() {
        this.isReconnecting = false;
        this.retryCount = 0;
        this.pausedRetryDelay = 0;
        this.mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Maps a state code from getConnectionState onto the UI. It does nothing once the activity is
     * finishing or destroyed.
     */
    private void applyConnectionState(int state) {
        // While reconnecting, only a successful connection (1) gets through; any other state waits
        // for the retry loop to decide.
        if (hasActiveWindow() && (!this.isReconnecting || state == 1)) {
            switch (state) {
                case 1:
                    // Connected: the overlay goes, the input connection is rebound and the
                    // fragment container is hidden. Status updates are requested a second time
                    // here only when the session is ready and the screen resumed.
                    removeConnectingOverlay();
                    enterConnectedState();
                    if (this.isResumed && this.isClientReady) {
                        scheduleStatusUpdate();
                    }
                    break;
                // Connecting: shows the remote fragment, which itself schedules status updates off
                // after one second.
                case 2:
                    removeConnectingOverlay();
                    showRemoteFragment(false);
                    break;
                // Disconnected: the session is marked not ready. When an input connection exists,
                // the saved device is cleared and the service's connection is reset first.
                case 3:
                    removeConnectingOverlay();
                    this.isClientReady = false;
                    if (this.inputConnection != null) {
                        notifyDeviceChanged();
                        clearInputState();
                    }
                    // With a target from the launch intent the user gets the Retry/Go Back dialog;
                    // otherwise the idle screen, where a device can be picked.
                    if (this.hasDeviceTarget) {
                        showConnectionFailedDialog();
                        break;
                    }
                    showIdleScreen();
                    break;
                // No connection (4) and not bound (7) clear the editor state without clearing the
                // saved device.
                case 4:
                case 7:
                    removeConnectingOverlay();
                    this.isClientReady = false;
                    clearInputState();
                    if (this.hasDeviceTarget) {
                        showConnectionFailedDialog();
                        break;
                    }
                    showIdleScreen();
                    break;
                // Starting and bound are in-between states; the UI stays as it is until a definite
                // state arrives.
                case 5:
                case 6:
                    break;
                default:
                    Log.d(TAG, "updateStateOnStatus: unhandled " + state);
                    break;
            }
            // Refreshes the remote fragment after any case that left it on screen.
            if (this.currentFragment instanceof RemoteFragment) {
                refreshRemoteFragment();
            }
        }
    }

    /**
     * Resolves the address from the launch intent into a DeviceInfo and, once resumed, saves it
     * and starts the service. It does nothing when deviceIp is null.
     */
    private void connectToPreSelectedDevice() {
        if (this.deviceIp == null) {
            return;
        }
        // A device_os containing "android", or none at all, picks the first path; any other value
        // picks the second.
        String serviceType = this.useAndroidTvService ? "_androidtvremote2._tcp." : "_androidtvremote._tcp.";
        Uri parsed = new Uri.Builder().scheme("tcp").encodedAuthority(deviceIp + ":6466")
                .encodedPath("/" + serviceType).fragment(deviceName).build();
        // Copies are kept because deviceIp is cleared just below and the failure callback needs
        // the address to put it back.
        final String ip = deviceIp;
        final String name = deviceName;
        // The overlay shows the name, or the address when the name is null.
        showConnectingOverlay(name == null ? ip : name);
        // Cleared before the attempt, so a later onResume does not start a second one for the same
        // address.
        this.deviceIp = null;
        // Callbacks may come from another thread; each posts to the UI thread before touching
        // state.
        DeviceInfo.connect(parsed, new DeviceInfo.ConnectCallback() {
            @Override
            public void onConnected(final DeviceInfo deviceInfo) {
                Remote_Android.this.runOnUiThread(() -> {
                    if (!hasActiveWindow()) {
                        return;
                    }
                    // Backgrounded: the device is parked and onResume completes the connect, so
                    // the overlay stays until then.
                    if (!isResumed) {
                        Log.w(TAG, "onDeviceInfoCreated: backgrounded, deferring");
                        pendingDeviceInfo = deviceInfo;
                        return;
                    }
                    removeConnectingOverlay();
                    // Tears down any previous session before saving the new device, so the service
                    // starts fresh against it.
                    resetSession();
                    ConnectionStore.saveDevice(Remote_Android.this, deviceInfo);
                    startClientService();
                });
            }

            @Override
            public void onConnectFailed(Exception error) {
                Log.e(TAG, "connectToPreSelectedDevice failed: " + ip, error);
                Remote_Android.this.runOnUiThread(() -> {
                    // A failure that arrives while paused puts deviceIp back, so onResume tries
                    // again under the overlay still shown.
                    if (hasActiveWindow() && isResumed) {
                        removeConnectingOverlay();
                        showConnectionFailedDialog();
                    } else {
                        deviceIp = ip;
                    }
                });
            }

            @Override
            public void onProgress(DeviceInfo deviceInfo) {
            }
        });
    }

    /**
     * Reuses the existing fragment unless force is set, and creates it on first use.
     */
    private void showRemoteFragment(boolean force) {
        if (this.currentFragment instanceof RemoteFragment && !force) {
            refreshRemoteFragment();
            return;
        }
        if (this.mainFragment == null) {
            this.mainFragment = new RemoteFragment();
        }
        // Queues status updates off one second later; enterConnectedState or scheduleStatusUpdate
        // cancels that message if the session connects first.
        scheduleStatusUpdatesOff();
        showFragment(this.mainFragment);
    }

    /**
     * Does nothing if the idle screen is already showing, so repeated failures do not commit extra
     * transactions.
     */
    private void showIdleScreen() {
        if (!(this.currentFragment instanceof IdleFragment)) {
            if (this.idleFragment == null) {
                this.idleFragment = new IdleFragment();
            }
            showFragment(this.idleFragment);
        }
    }

    /**
     * Does nothing if the pairing screen is already showing, so a repeated request keeps the code
     * the user has entered.
     */
    private void showPairingFragment() {
        if (!(this.currentFragment instanceof PairingFragment)) {
            if (this.pairingFragment == null) {
                this.pairingFragment = new PairingFragment();
            }
            showFragment(this.pairingFragment);
        }
    }

    /**
     * Makes this activity the status source, ends any voice capture, binds input to the service
     * and hides the fragment container so the remote controls are visible.
     */
    private void enterConnectedState() {
        this.statusProvider = this;
        if (isVoiceRunning()) {
            stopSpeechOrb();
        }
        setInputConnection(this.clientService);
        scheduleStatusUpdate();
        this.fragmentContainer.setVisibility(View.GONE);
    }

    /**
     * Rounds dp times screen density; for example, 16 dp at density 2.75 gives 44 px and at 1.5
     * gives 24 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the overlay once and then returns the same view. setTextInputMode(false) nulls
     * imeView, so the next open inflates a new overlay.
     */
    private ImeInterceptView createImeOverlay() {
        if (this.imeView == null) {
            // The overlay is attached to the layout's root node, not to the window content, so it
            // sits inside the inset padding set in onCreate.
            ViewGroup viewGroup = getWindow().getDecorView().findViewById(R.id.root_node);
            this.imeOverlay = LayoutInflater.from(this).inflate(R.layout.ime_overlay, viewGroup, false);
            // Tapping the dim area around the field closes the overlay.
            this.imeOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Remote_Android.this.hideImeView();
                }
            });
            this.imeView = this.imeOverlay.findViewById(R.id.ime_input);
            this.imeView.setInterceptor(this.imeInterceptor);
            // The hint rests as a small, half-transparent label below the field and grows into a
            // full-size label when text appears.
            final int extractedTextHeight = getResources().getDimensionPixelSize(R.dimen.ime_text_size);
            final int hintTextHeight = getResources().getDimensionPixelSize(R.dimen.ime_hint_text_size);
            final int hintOffset = getResources().getDimensionPixelSize(R.dimen.ime_hint_gap) + hintTextHeight;
            // The hint is scaled to its rest size by the ratio of the two text sizes; for example,
            // a 12 px hint over 18 px text gives 0.667. It is pushed down by the gap plus the hint
            // height, for example 4 + 12 = 16 px.
            final float hintScale = (float) hintTextHeight / extractedTextHeight;
            final int emptyColor = getResources().getColor(R.color.ime_hint_idle);
            final int filledColor = getResources().getColor(R.color.ime_hint_active);
            final Interpolator interpolator = createInterpolator();
            this.hintView = this.imeOverlay.findViewById(R.id.ime_hint);
            // With the pivot at the top-left corner, scaling shrinks the hint toward that corner
            // instead of its center.
            this.hintView.setPivotX(0.0f);
            this.hintView.setPivotY(0.0f);
            this.hintView.setAlpha(0.5f);
            this.hintView.setScaleX(hintScale);
            this.hintView.setScaleY(hintScale);
            this.hintView.setTranslationY(hintOffset);
            // Starts at zero because the overlay is new; a field filled by setText afterwards
            // moves the hint up through the watcher.
            this.lastTextLength = 0;
            this.imeView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Text cleared: the hint goes back to its small resting place and idle color.
                    if (editable.length() == 0 && Remote_Android.this.lastTextLength != 0) {
                        Remote_Android.this.hintView.clearAnimation();
                        ViewPropertyAnimator animator = Remote_Android.this.hintView.animate().translationY(hintOffset)
                                .scaleX(hintScale).scaleY(hintScale).alpha(0.5f).setDuration(5L);
                        if (interpolator != null) {
                            animator.setInterpolator(interpolator);
                        }
                        Remote_Android.this.animateTextColor(animator, Remote_Android.this.hintView, emptyColor);
                    } else if (editable.length() != 0 && Remote_Android.this.lastTextLength == 0) {
                        Remote_Android.this.hintView.clearAnimation();
                        ViewPropertyAnimator animator = Remote_Android.this.hintView.animate().translationY(0.0f)
                                .scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(5L);
                        if (interpolator != null) {
                            animator.setInterpolator(interpolator);
                        }
                        Remote_Android.this.animateTextColor(animator, Remote_Android.this.hintView, filledColor);
                    }
                    // Recorded after the checks, so only the empty and non-empty crossings animate
                    // and ordinary typing does not.
                    Remote_Android.this.lastTextLength = editable.length();
                }
            });
            viewGroup.addView(this.imeOverlay);
        }
        return this.imeView;
    }

    /**
     * Returns null, so the hint animations run with the animator's default interpolator.
     */
    private Interpolator createInterpolator() {
        return null;
    }

    /**
     * Removes whichever overlay is showing and also drops reconnectMessage, so the next reconnect
     * overlay is built from scratch.
     */
    private void removeConnectingOverlay() {
        if (this.connectingOverlay == null) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) this.connectingOverlay.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(this.connectingOverlay);
        }
        this.connectingOverlay = null;
        this.reconnectMessage = null;
    }

    /**
     * Cancels a pending "on" and delays the "off" by one second, leaving time for a quick return
     * to the connected state to cancel it.
     */
    private void scheduleStatusUpdatesOff() {
        clientMessageHandler.removeCallbacksAndMessages(null);
        clientMessageHandler.sendEmptyMessageDelayed(2, 1000L);
    }

    /**
     * Guards UI work in callbacks that can arrive after finish() or destruction.
     */
    private boolean hasActiveWindow() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * True only when the fragment is attached with a view, so updateState cannot reach a fragment
     * that has no view.
     */
    private boolean isFragmentReady(Fragment fragment) {
        return fragment != null && !fragment.isRemoving() && !fragment.isDetached() && fragment.getView() != null;
    }

    /**
     * Checked before each voice start; the result is not stored.
     */
    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs five seconds after an attempt's own delay. If the session still has not become ready it
     * moves to the next attempt; if onPaired has reset the run, it stops.
     */
    private void retryIfPending() {
        if (this.isReconnecting && !this.isClientReady) {
            scheduleRetry();
        }
    }

    /**
     * Runs one attempt: it stops voice, resets the service's connection, forces a state refresh
     * and starts or rebinds the service. It does nothing unless still reconnecting and not
     * finishing; while paused it only leaves its delay for onResume, which runs it then.
     */
    private void retryConnection(long delay) {
        if (hasActiveWindow() && this.isResumed && this.isReconnecting) {
            // A running capture is ended first so the new session does not start with voice still
            // active; any failure while stopping is ignored.
            if (isVoiceRunning()) {
                try {
                    stopVoice();
                } catch (Exception ignored) {
                }
            }
            // Drops the old connection inside the service so the rebind attempts a fresh one.
            if (this.clientService != null) {
                this.clientService.resetConnection();
            }
            // Forces startClientService's refresh to apply the state even if it matches the one
            // before the loss.
            this.lastStateCode = -1;
            startClientService();
            // Schedules the check that decides between success and the next attempt; for the first
            // attempt (delay 3 s) it fires 8 s later.
            this.mainHandler.postDelayed(() -> retryIfPending(), delay + 5000L);
        } else if (hasActiveWindow() && this.isReconnecting) {
            this.pausedRetryDelay = delay;
        }
    }

    /**
     * Retries the same address. showConnectionFailedDialog has re-read deviceIp from the intent if
     * it was cleared, so the retry has an address.
     */
    private void onRetryClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activeDialog = null;
        connectToPreSelectedDevice();
    }

    /**
     * Going back closes the activity and returns to whatever screen launched it.
     */
    private void onGoBackClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activeDialog = null;
        finish();
    }

    /**
     * Sets the deferred flag so the abort that ending the attempt may bring does not restart the
     * loop, then shows the same failure UI as running out of attempts.
     */
    private void onStopReconnectingClicked(View view) {
        this.isConnectionDeferred = true;
        resetRetryState();
        removeConnectingOverlay();
        this.reconnectMessage = null;
        if (this.hasDeviceTarget) {
            showConnectionFailedDialog();
            return;
        }
        showIdleScreen();
    }

    /**
     * Builds a full-screen overlay with a spinner, the attempt count and a stop button, or only
     * updates the text when it is already up.
     */
    private void showReconnectingOverlay(int attempt, int maxAttempts) {
        if (!hasActiveWindow()) {
            return;
        }
        String message = "Connection lost. Reconnecting\u2026\nAttempt " + attempt + " of " + maxAttempts;
        // Updates in place only when the current overlay is a reconnect overlay; a plain
        // connecting overlay has no reconnectMessage.
        if (this.connectingOverlay != null && this.reconnectMessage != null) {
            this.reconnectMessage.setText(message);
            return;
        }
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(-436207616);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar progressBar = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.bottomMargin = dpToPx(16);
        linearLayout.addView(progressBar, progressParams);
        this.reconnectMessage = new TextView(this);
        this.reconnectMessage.setText(message);
        this.reconnectMessage.setTextColor(Color.WHITE);
        this.reconnectMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        this.reconnectMessage.setGravity(Gravity.CENTER);
        this.reconnectMessage.setLineSpacing(0.0f, 1.4f);
        linearLayout.addView(this.reconnectMessage);
        Button button = new Button(this);
        button.setText("Stop reconnecting");
        button.setTextColor(-18432);
        button.setBackground(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dpToPx(20);
        linearLayout.addView(button, buttonParams);
        // The stop button ends the run at once and cancels any queued attempt.
        button.setOnClickListener(view -> onStopReconnectingClicked(view));
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        frameLayout.addView(linearLayout, contentParams);
        ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).addView(frameLayout);
        // Stored in the shared overlay field so removeConnectingOverlay takes it down when the
        // session pairs or the run ends.
        this.connectingOverlay = frameLayout;
    }

    /**
     * Logs the event whatever the outcome of the review flow; the task is not inspected.
     */
    private void logInAppReview(Task<Void> task) {
        Bundle bundle = new Bundle();
        analytics.logEvent("InAppReview_android_phillips", bundle);
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult checks.
     */
    private void requestAudioPermission() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    /**
     * Reads the target from the intent again, with the same name-falls-back-to-address rule as
     * onCreate. It changes neither hasDeviceTarget nor the service choice.
     */
    private void readDeviceIntentExtras() {
        String ip = getIntent().getStringExtra("device_ip");
        String name = getIntent().getStringExtra("device_name");
        if (ip == null || ip.isEmpty()) {
            return;
        }
        this.deviceIp = ip;
        this.deviceName = (name == null || name.isEmpty()) ? ip : name;
    }

    /**
     * Moves to the next reconnect attempt or gives up. A destroyed or finishing activity only
     * clears the run.
     */
    private void scheduleRetry() {
        if (!hasActiveWindow()) {
            resetRetryState();
            return;
        }
        // attempt is the zero-based count before the increment; it sets both the attempt shown and
        // the wait.
        int attempt = this.retryCount;
        this.retryCount = attempt + 1;
        // Example: the sixth call finds retryCount = 6 > 5 and gives up, removing the overlay and
        // showing the dialog or the idle screen.
        if (this.retryCount > MAX_RETRIES) {
            resetRetryState();
            removeConnectingOverlay();
            if (this.hasDeviceTarget) {
                showConnectionFailedDialog();
                return;
            }
            showIdleScreen();
            return;
        }
        // Exponential back-off: 3 s, 6 s, 12 s, ...
        final long delay = (1L << attempt) * RETRY_BASE_INTERVAL_MS;
        // For attempts 0 to 4 the wait is 3, 6, 12, 24 and 48 s, and the overlay reads "Attempt 1
        // of 5" up to "Attempt 5 of 5". With the 1.5 s initial pause, attempt one fires at 4.5 s,
        // its check at 12.5 s and attempt two at 18.5 s.
        postReconnectOverlay(this.retryCount, MAX_RETRIES, delay);
        this.mainHandler.postDelayed(() -> retryConnection(delay), delay);
    }

    /**
     * Sends press (ACTION_DOWN) then release (ACTION_UP) as one tap. Does nothing while no input
     * connection is set.
     */
    private void sendKeyCode(int keyCode) {
        if (this.inputConnection != null) {
            this.inputConnection.sendKey(keyCode, KeyEvent.ACTION_DOWN);
            this.inputConnection.sendKey(keyCode, KeyEvent.ACTION_UP);
        }
    }

    /**
     * Opens the overlay from the stored editor state, or closes it and keeps its text. Both
     * hideImeView and showImeView come through here.
     */
    private void setTextInputMode(boolean enabled) {
        this.isTextInputActive = enabled;
        if (enabled) {
            // Reuses the overlay if it exists, otherwise inflates it.
            this.imeView = createImeOverlay();
            // The text and selection come from the TV's last text-input request, stored by
            // onTextInputReady.
            ExtractedText extractedText = this.statusProvider.getExtractedText();
            EditorInfo editorInfo = this.statusProvider.getEditorInfo();
            this.imeView.setEditorInfo(editorInfo);
            // With no text from the TV the overlay keeps whatever it held.
            if (extractedText != null) {
                this.imeView.setText(extractedText.text);
                this.imeView.setSelection(extractedText.selectionStart, extractedText.selectionEnd);
            }
            this.imeView.show();
            // With a hint, the view is shown (small and half transparent until text is typed);
            // without one, it is GONE.
            if (editorInfo != null) {
                this.hintView.setText(editorInfo.hintText);
                if (TextUtils.isEmpty(editorInfo.hintText)) {
                    this.hintView.setVisibility(View.GONE);
                    return;
                }
                this.hintView.setVisibility(View.VISIBLE);
                return;
            }
            this.hintView.setText("");
            this.hintView.setVisibility(View.GONE);
            return;
        }
        // Closing when nothing is open does nothing, so repeated hide calls are harmless.
        if (this.imeView != null) {
            this.imeView.reset();
            this.imeView.setEditorInfo(null);
            // The closing text and selection become the stored state, so reopening the overlay
            // shows what was last typed.
            ExtractedText tempExtractedText = new ExtractedText();
            tempExtractedText.text = this.imeView.getText();
            tempExtractedText.selectionStart = this.imeView.getSelectionStart();
            tempExtractedText.selectionEnd = this.imeView.getSelectionEnd();
            setExtractedText(tempExtractedText);
            // The overlay is made invisible at once and detached from its parent 5 ms later.
            final View ime = imeOverlay;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) ime.getParent()).removeView(ime);
                }
            }, 5L);
            imeOverlay.setAlpha(0.0f);
            // Nulling the field makes the next open build a new overlay through createImeOverlay.
            this.imeView = null;
        }
    }

    /**
     * Shows the non-cancelable Retry/Go Back dialog for a target from the launch intent, and the
     * idle screen when there is no such target.
     */
    private void showConnectionFailedDialog() {
        if (hasActiveWindow()) {
            Dialog dialog = this.activeDialog;
            // At most one dialog: a dialog already showing is left as it is.
            if (dialog == null || !dialog.isShowing()) {
                if (!this.hasDeviceTarget) {
                    showIdleScreen();
                    return;
                }
                // connectToPreSelectedDevice clears deviceIp, so it is reloaded from the intent
                // for the message and for Retry.
                if (this.deviceIp == null) {
                    readDeviceIntentExtras();
                }
                // The text names the device name, else the address, else a generic phrase.
                String target;
                if (this.deviceName != null && !this.deviceName.isEmpty()) {
                    target = this.deviceName;
                } else {
                    target = this.deviceIp != null ? this.deviceIp : "the device";
                }
                // Not cancelable, so the user must pick Retry or Go Back; each choice clears
                // activeDialog.
                this.activeDialog = new AlertDialog.Builder(this).setTitle("Connection Failed")
                        .setMessage("Could not connect to " + target
                                + ". Make sure your TV is on and connected to the same Wi-Fi network.")
                        .setCancelable(false)
                        .setPositiveButton("Retry", (dialogInterface, which) -> onRetryClicked(dialogInterface, which))
                        .setNegativeButton("Go Back", (dialogInterface, which) -> onGoBackClicked(dialogInterface, which))
                        .show();
            }
        }
    }

    /**
     * Does nothing when any overlay is already showing, which also keeps it from covering the
     * reconnect overlay.
     */
    private void showConnectingOverlay(String deviceName) {
        if (hasActiveWindow() && this.connectingOverlay == null) {
            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setBackgroundColor(-436207616);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            ProgressBar progressBar = new ProgressBar(this);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.bottomMargin = dpToPx(16);
            linearLayout.addView(progressBar, progressParams);
            TextView textView = new TextView(this);
            textView.setText("Connecting to " + deviceName + "\u2026");
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            textView.setGravity(Gravity.CENTER);
            linearLayout.addView(textView);
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentParams.gravity = Gravity.CENTER;
            frameLayout.addView(linearLayout, contentParams);
            ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).addView(frameLayout);
            this.connectingOverlay = frameLayout;
        }
    }

    /**
     * Builds or updates the reconnect overlay through runOnUiThread, which runs at once when
     * already on the UI thread.
     */
    private void postReconnectOverlay(final int attempt, final int maxAttempts, long delay) {
        runOnUiThread(() -> showReconnectingOverlay(attempt, maxAttempts));
    }

    /**
     * Launches the review flow only when ReviewHelper has a ReviewInfo ready; otherwise it does
     * nothing.
     */
    private void requestInAppReviewFlow() {
        ReviewInfo reviewInfo = ReviewHelper.pendingReviewInfo;
        if (reviewInfo != null) {
            ReviewHelper.reviewManager.launchReviewFlow(this, reviewInfo)
                    .addOnCompleteListener(task -> logInAppReview(task));
        }
    }

    /**
     * A second abort during a run does nothing, so only one retry chain runs at a time.
     */
    private void startReconnecting() {
        if (this.isReconnecting) {
            return;
        }
        this.isReconnecting = true;
        this.retryCount = 0;
        // The first scheduleRetry runs after a short pause instead of straight away.
        this.mainHandler.postDelayed(() -> scheduleRetry(), INITIAL_RETRY_DELAY_MS);
    }

    /**
     * Without microphone permission it only asks for it; the voice start waits for the next button
     * press.
     */
    private void startVoice() {
        if (!hasRecordPermission()) {
            requestAudioPermission();
            return;
        }
        // Errors from the connection while starting voice are logged and leave the UI unchanged.
        try {
            this.inputConnection.startVoice();
        } catch (Exception e) {
            Log.e(TAG, "startVoice: socket error", e);
        }
    }

    /**
     * Records the fragment before the transaction commits, so instanceof checks see the new screen
     * at once.
     */
    private void showFragment(Fragment fragment) {
        this.fragmentContainer.setVisibility(View.VISIBLE);
        this.currentFragment = fragment;
        // Replaces whatever fragment is in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Sends the entered code to the service and goes back to the remote screen; pairing success
     * then arrives through onPaired.
     */
    @Override
    public void onPairingCodeSubmitted(String secret) {
        if (this.clientService != null) {
            this.clientService.sendPairingSecret(secret);
        }
        // Switching screens does not wait for the code to be accepted.
        showRemoteFragment(false);
        this.pairingFragment.resetPairing();
        refreshConnectionStatus();
    }

    /**
     * Toggles voice by the connection's own active flag; it does nothing without a connection.
     */
    public void onVoiceButtonClicked() {
        if (this.inputConnection == null) {
            return;
        }
        if (this.inputConnection.isVoiceActive()) {
            stopVoice();
            return;
        }
        startVoice();
    }

    /**
     * Suggestions that arrive while the overlay is closed are dropped.
     */
    public void onCompletionInfo(CompletionInfo[] completions) {
        if (this.imeView != null) {
            this.imeView.setCompletions(completions);
        }
    }

    /**
     * Cancels pairing on the service and backs out: with a launch target the activity closes,
     * otherwise the idle screen shows.
     */
    @Override
    public void onPairingCancelled() {
        this.pendingPairing = false;
        // The cancel is expected to abort the session, and this flag keeps that abort from
        // starting a reconnect.
        this.isConnectionDeferred = true;
        if (this.clientService != null) {
            this.clientService.cancelPairing();
        }
        this.pairingFragment.resetPairing();
        if (this.activeDialog != null) {
            this.activeDialog.dismiss();
            this.activeDialog = null;
        }
        // Puts the panels back to the navigation layout.
        this.keypadLayout.setVisibility(View.GONE);
        this.navPanel.setVisibility(View.VISIBLE);
        this.numberPadPanel.setVisibility(View.GONE);
        if (this.hasDeviceTarget) {
            finish();
            return;
        }
        showIdleScreen();
    }

    /**
     * Set to the service when bound and to null on unbind or loss.
     */
    public void setInputConnection(RemoteInputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    /**
     * Tears down the current session before a new device is used, or on destroy. The order
     * matters: voice stops and editor state clears while the service is still referenced, then the
     * service is unbound and maybe stopped.
     */
    public void resetSession() {
        this.isClientReady = false;
        // Set first, so the abort caused by this teardown is not treated as a lost connection.
        this.isConnectionDeferred = true;
        if (isVoiceRunning()) {
            try {
                this.inputConnection.stopVoice();
            } catch (Exception ignored) {
            }
        }
        clearInputState();
        // Unbinds only what this activity bound, so a second call finds clientService null and
        // skips it.
        if (this.clientService != null) {
            scheduleStatusUpdatesOff();
            if (this.isServiceBound) {
                unbindService(this.clientServiceConnection);
                this.isServiceBound = false;
            }
            this.clientService = null;
        }
        // The service keeps running when the store asks for it; otherwise the started service is
        // stopped too.
        if (!ConnectionStore.keepServiceAlive && this.serviceIntent != null) {
            stopService(this.serviceIntent);
        }
        // With state 7 and lastStateCode -1 the next refresh always applies the state.
        this.connectionState = 7;
        this.lastStateCode = -1;
        this.trackpad.reset();
        hideImeView();
    }

    /**
     * Clears the stored editor state and asks the service to reset its connection if one is bound.
     */
    public void clearInputState() {
        this.pendingExtractedText = null;
        this.pendingEditorInfo = null;
        if (this.clientService != null) {
            this.clientService.resetConnection();
        }
    }

    /**
     * Saving null clears the stored device.
     */
    public void notifyDeviceChanged() {
        ConnectionStore.saveDevice(getApplicationContext(), null);
    }

    /**
     * Returns the stored code, or, when bound (6), the service's live state mapped onto the same
     * codes.
     */
    public int getConnectionState() {
        if (this.connectionState != 6) {
            return this.connectionState;
        }
        // Bound without a service falls back to 7 and stores it, so later calls skip the service
        // lookup.
        if (this.clientService == null) {
            this.connectionState = 7;
            return 7;
        }
        // CONNECTED becomes 1, CONNECTING 2, DISCONNECTED 3, NO_CONNECTION 4, and any other value
        // 7.
        switch (this.clientService.getConnectionState()) {
            case CONNECTED:
                return 1;
            case CONNECTING:
                return 2;
            case DISCONNECTED:
                return 3;
            case NO_CONNECTION:
                return 4;
            default:
                return 7;
        }
    }

    public void hideImeView() {
        setTextInputMode(false);
    }

    /**
     * False when there is no connection, so callers can use it without their own null check.
     */
    public boolean isVoiceRunning() {
        return this.inputConnection != null && this.inputConnection.isVoiceActive();
    }

    /**
     * A device chosen on the idle screen. Clearing the launch target means later failures go to
     * the idle screen instead of the dialog.
     */
    @Override
    public void onDeviceSelected(DeviceInfo info) {
        this.hasDeviceTarget = false;
        this.deviceIp = null;
        resetSession();
        ConnectionStore.saveDevice(this, info);
        startClientService();
    }

    /**
     * StatusProvider side: both getters return what onTextInputReady or setExtractedText stored,
     * or null after clearInputState.
     */
    @Override
    public EditorInfo getEditorInfo() {
        return this.pendingEditorInfo;
    }

    @Override
    public ExtractedText getExtractedText() {
        return this.pendingExtractedText;
    }

    /**
     * Shown after a denied microphone request. Its positive button asks for the permission again.
     */
    public void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PermissionDialog);
        builder.setTitle("Permisson is Required");
        builder.setMessage(getString(R.string.mic_permission_message))
                .setPositiveButton("Open Permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Remote_Android.this.requestAudioPermission();
                    }
                }).setNegativeButton("Don't use Voice Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Stores the text and selection later served by getExtractedText.
     */
    public void setExtractedText(ExtractedText extractedText) {
        this.pendingExtractedText = extractedText;
    }

    @Override
    public void onPairingStarted() {
    }

    /**
     * Passes the level straight to the orb.
     */
    public void setSoundLevel(int soundLevel) {
        this.speechOrb.setSoundLevel(soundLevel);
    }

    @Override
    public void onPairingCodeRequested() {
    }

    /**
     * Opening goes through the same path as the keyboard button, which toggles it instead.
     */
    public void showImeView() {
        setTextInputMode(true);
    }

    /**
     * Reads the launch target from the intent, finds every control and attaches its listener, and
     * registers the back handling. No connection starts here; onResume starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; onPaired writes 2 to the same key.
        this.rateUsId = getSharedPreferences("android_rate_us", Context.MODE_PRIVATE).getInt("android_rate_us_id", 0);
        super.onCreate(savedInstanceState);
        // Read again in onResume, so a purchase made on another screen takes effect on return.
        this.adsRemoved = RemoveAdsPrefs.INSTANCE.isAllAdsRemoved(this);
        setContentView(R.layout.remote_android);
        EdgeToEdge.enable(this);
        // Edge-to-edge drawing leaves layout to the app, so the root is padded by the system bar
        // insets at top and bottom, keeping its own left and right padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_node), (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(view.getPaddingLeft(), bars.top, view.getPaddingRight(), bars.bottom);
            return windowInsets;
        });
        ReviewHelper.init(this);
        this.analytics = FirebaseAnalytics.getInstance(this);
        // After a configuration change the fragment manager may already hold a fragment; recording
        // it keeps onResume from starting a second connection.
        this.currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        this.fragmentContainer = findViewById(R.id.fragment_container);
        this.interstitialManager = AdManager.getInstance(this);
        // Any failure reading the extras leaves no target, and the activity behaves as if opened
        // without one.
        try {
            this.deviceIp = getIntent().getStringExtra("device_ip");
            this.deviceName = getIntent().getStringExtra("device_name");
            String deviceOs = getIntent().getStringExtra("device_os");
            if (this.deviceIp != null && !this.deviceIp.isEmpty()) {
                if (this.deviceName == null || this.deviceName.isEmpty()) {
                    this.deviceName = this.deviceIp;
                }
                // Example: "Android TV" lowercases to "android tv", which contains "android", so
                // the first service path is used; a value such as "Linux" picks the second.
                this.useAndroidTvService = deviceOs == null || deviceOs.isEmpty()
                        || deviceOs.toLowerCase(Locale.US).contains("android");
                // Only a non-empty address makes a target.
                this.hasDeviceTarget = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read device intent extras", e);
            this.deviceIp = null;
            this.deviceName = null;
            this.hasDeviceTarget = false;
        }
        this.speechOrb = findViewById(R.id.speech_orb);
        this.speechOrb.setOnClickListener(this.speechClickListener);
        this.trackpad = findViewById(R.id.trackpad);
        this.trackpad.setListener(this.trackpadListener);
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Assigns the static field used by every vibrating listener.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.permissionBanner = findViewById(R.id.adContainer);
        this.keypadToggleButton = findViewById(R.id.trackpad_toggle);
        this.numberPadToggleButton = findViewById(R.id.numpad_toggle);
        this.numberPadToggleButton.setOnClickListener(this.numberPadToggleListener);
        this.keypadToggleButton.setOnClickListener(this.keypadToggleListener);
        this.navPanel = findViewById(R.id.nav_panel);
        this.numberPadPanel = findViewById(R.id.numpad_panel);
        this.secondaryPanel = findViewById(R.id.secondary_panel);
        this.keypadLayout = findViewById(R.id.trackpad_panel);
        this.disconnectButton = findViewById(R.id.disconnect);
        this.powerButton = findViewById(R.id.power);
        this.channelUpButton = findViewById(R.id.c_up);
        this.channelDownButton = findViewById(R.id.c_down);
        this.enterButton = findViewById(R.id.select);
        this.dpadUpButton = findViewById(R.id.up);
        this.dpadLeftButton = findViewById(R.id.left);
        this.dpadRightButton = findViewById(R.id.right);
        this.exitButton = findViewById(R.id.back);
        this.dpadDownButton = findViewById(R.id.down);
        this.homeButton = findViewById(R.id.home);
        this.tvButton = findViewById(R.id.tv);
        this.volumeUpButton = findViewById(R.id.volume_up);
        this.volumeDownButton = findViewById(R.id.volume_down);
        this.playPauseButton = findViewById(R.id.play);
        this.prevButton = findViewById(R.id.prev);
        this.nextButton = findViewById(R.id.next);
        this.rewindButton = findViewById(R.id.rev);
        this.forwardButton = findViewById(R.id.fwd);
        this.keyboardButton = findViewById(R.id.keyboard);
        this.numberButtons[0] = findViewById(R.id.num_0);
        this.numberButtons[1] = findViewById(R.id.num_1);
        this.numberButtons[2] = findViewById(R.id.num_2);
        this.numberButtons[3] = findViewById(R.id.num_3);
        this.numberButtons[4] = findViewById(R.id.num_4);
        this.numberButtons[5] = findViewById(R.id.num_5);
        this.numberButtons[6] = findViewById(R.id.num_6);
        this.numberButtons[7] = findViewById(R.id.num_7);
        this.numberButtons[8] = findViewById(R.id.num_8);
        this.numberButtons[9] = findViewById(R.id.num_9);
        this.muteCheckBox = findViewById(R.id.mute);
        // isConnected is still false here, so text entry is off until onPaired.
        if (!this.isConnected) {
            this.keyboardButton.setEnabled(false);
        }
        // Disconnect: ends any retry, drops the target and the saved device, and returns to the
        // idle screen. The service itself stays bound.
        this.disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the abort that the reset may cause from starting a reconnect.
                Remote_Android.this.isConnectionDeferred = true;
                Remote_Android.this.resetRetryState();
                Remote_Android.this.clearInputState();
                Remote_Android.this.removeConnectingOverlay();
                Remote_Android.this.reconnectMessage = null;
                // Without a target, later failures show the idle screen rather than the dialog.
                Remote_Android.this.hasDeviceTarget = false;
                Remote_Android.this.notifyDeviceChanged();
                Remote_Android.this.showIdleScreen();
            }
        });
        this.tvButton.setOnClickListener(this.tvClickListener);
        this.volumeUpButton.setOnClickListener(this.volumeClickListener);
        this.volumeDownButton.setOnClickListener(this.volumeClickListener);
        this.muteCheckBox.setOnClickListener(this.muteClickListener);
        this.playPauseButton.setOnClickListener(this.playPauseClickListener);
        this.nextButton.setOnClickListener(this.nextClickListener);
        this.prevButton.setOnClickListener(this.prevClickListener);
        this.rewindButton.setOnClickListener(this.rewindClickListener);
        this.forwardButton.setOnClickListener(this.forwardClickListener);
        this.keyboardButton.setOnClickListener(this.keyboardClickListener);
        // The d-pad, number and channel buttons send a tap without vibrating.
        this.enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Enter.getCode());
            }
        });
        this.dpadUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Up.getCode());
            }
        });
        this.dpadLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Left.getCode());
            }
        });
        this.dpadRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Right.getCode());
            }
        });
        this.dpadDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Down.getCode());
            }
        });
        this.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Exit.getCode());
            }
        });
        this.homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Home.getCode());
            }
        });
        // Each digit button sends its own key code; the array index matches the digit.
        this.numberButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num0.getCode());
            }
        });
        this.numberButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num1.getCode());
            }
        });
        this.numberButtons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num2.getCode());
            }
        });
        this.numberButtons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num3.getCode());
            }
        });
        this.numberButtons[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num4.getCode());
            }
        });
        this.numberButtons[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num5.getCode());
            }
        });
        this.numberButtons[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num6.getCode());
            }
        });
        this.numberButtons[7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num7.getCode());
            }
        });
        this.numberButtons[8].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num8.getCode());
            }
        });
        this.numberButtons[9].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Num9.getCode());
            }
        });
        this.channelUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.ChannelUp.getCode());
            }
        });
        this.channelDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.ChannelDown.getCode());
            }
        });
        this.tvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Remote_Android.this.sendKeyCode(RemoteKey.Tv.getCode());
            }
        });
        // Every tap sends the power key once and adds one to the shared counter.
        this.powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Remote_Android.tvPowerPressCount % 2 == 0) {
                    Remote_Android.this.sendKeyCode(RemoteKey.TvPower.getCode());
                    Remote_Android.tvPowerPressCount++;
                    return;
                }
                Remote_Android.this.sendKeyCode(RemoteKey.TvPower.getCode());
                Remote_Android.tvPowerPressCount++;
            }
        });
        // Opens the purchase screen and logs an analytics event.
        this.inAppLayout = findViewById(R.id.in_app_button);
        this.inAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Remote_Android.this, InAppActivity.class);
                Remote_Android.this.startActivity(intent);
                Bundle bundle = new Bundle();
                Remote_Android.this.analytics.logEvent("InApps_fs", bundle);
            }
        });
        // Back first closes the text overlay if one is open. Without ad removal it shows an
        // interstitial and finishes when that is done; with ads removed it finishes at once.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            private Unit finishLater() {
                Remote_Android.this.finish();
                return null;
            }

            @Override
            public void handleOnBackPressed() {
                // The overlay closes only while a connection is set; otherwise only the imeView
                // reference is left.
                if (Remote_Android.this.inputConnection != null && Remote_Android.this.imeView != null) {
                    Remote_Android.this.hideImeView();
                    Remote_Android.this.imeView = null;
                }
                // The finish is passed to the ad manager so the activity closes after the ad.
                if (!Remote_Android.this.adsRemoved) {
                    Remote_Android.this.interstitialManager.showInterstitial(Remote_Android.this, () -> finishLater());
                    return;
                }
                Remote_Android.this.finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Cancels retries, dismisses the dialog and tears down the session, then clears the pending
     * review request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled before resetSession, so no queued attempt can restart the service it is
        // stopping.
        resetRetryState();
        if (this.activeDialog != null) {
            this.activeDialog.dismiss();
            this.activeDialog = null;
        }
        // Unbinds while the activity can still reach the service; the abort that follows is
        // swallowed through the deferred flag.
        resetSession();
        hideImeView();
        this.statusProvider = null;
        // Drops the review request that onPaired queued 70 s ahead.
        this.delayedHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware volume keys are always consumed, even without a ready session, so they never
        // change the phone's volume on this screen. Down and up are forwarded separately.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        if (this.clientService != null && this.isClientReady) {
            this.clientService.sendKey(keyCode, KeyEvent.ACTION_DOWN);
        }
        return true;
    }

    /**
     * Mirrors onKeyDown: the volume release is sent to the TV only with a ready session and is
     * consumed either way.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        }
        if (this.clientService != null && this.isClientReady) {
            this.clientService.sendKey(keyCode, KeyEvent.ACTION_UP);
        }
        return true;
    }

    /**
     * Leaves the session bound; callbacks that arrive now check isResumed and park their work for
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                // A denied microphone request shows the explanation dialog. A grant does not start voice, so the voice button must be
                // pressed again.
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showPermissionDialog();
                }
            }
        }
    }

    /**
     * Re-applies the ad state, then carries out at most one piece of parked connection work, in
     * this order: a resolved device, a service start that threw, a pairing request, the launch
     * address, and lastly a fresh start when there is nothing else. A reconnect attempt that came
     * due while paused runs before these.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume so a purchase made elsewhere hides the ad area at once.
        this.adsRemoved = RemoveAdsPrefs.INSTANCE.isAllAdsRemoved(this);
        if (this.adsRemoved) {
            this.permissionBanner.setVisibility(View.GONE);
        } else {
            this.permissionBanner.setVisibility(View.VISIBLE);
            NativeAdLoader.showOrLoadAd(this, NativeAdLoader.smallAd, NativeAdLoader.mediumAd, NativeAdLoader.largeAd);
        }
        // Set before the parked work runs, because retryConnection and the connect callbacks check
        // it.
        this.isResumed = true;
        // Runs the retry that came due while paused, with its original delay, so the attempt and
        // its follow-up check happen now.
        if (this.pausedRetryDelay > 0) {
            long delay = this.pausedRetryDelay;
            this.pausedRetryDelay = 0;
            retryConnection(delay);
        }
        // A device that resolved in the background is connected to now, with the same
        // reset-save-start steps as the foreground path.
        DeviceInfo device = this.pendingDeviceInfo;
        if (device != null) {
            this.pendingDeviceInfo = null;
            this.pendingStartService = false;
            resetSession();
            ConnectionStore.saveDevice(this, device);
            startClientService();
            return;
        }
        // A start that threw earlier is attempted again.
        if (this.pendingStartService) {
            this.pendingStartService = false;
            startClientService();
            return;
        }
        // The TV asked for pairing while paused; the connecting overlay gives way to the pairing
        // screen.
        if (this.pendingPairing) {
            this.pendingPairing = false;
            removeConnectingOverlay();
            showPairingFragment();
            return;
        }
        // A launch address not yet tried, or one put back after a failure in the background, is
        // attempted again.
        if (this.deviceIp != null) {
            connectToPreSelectedDevice();
        } else if (!this.hasDeviceTarget && this.currentFragment == null && !this.isSuspended) {
            // Without a target, a fragment or suspension, the service is started so a saved device
            // can reconnect.
            startClientService();
        }
        // Resumes status updates whenever a service is bound; the early returns above skip this.
        if (this.clientService != null) {
            scheduleStatusUpdate();
        }
    }

    /**
     * Adds nothing beyond the default stop handling; the session stays bound across a stop.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    public void stopSpeechOrb() {
        this.speechOrb.stop();
    }

    @Override
    public void onPairingCompleted() {
    }

    /**
     * Starts the service if needed, binds it and refreshes the state; any exception defers the
     * whole step to onResume.
     */
    public void startClientService() {
        try {
            // A new intent is made only when no service is held; serviceIntent is reused for
            // binding and for stopService.
            if (this.clientService == null) {
                this.serviceIntent = new Intent(this, ClientListenerService.class);
                startService(this.serviceIntent);
            }
            if (!this.isServiceBound) {
                // Binding creates the service if it isn't running.
                bindService(this.serviceIntent, this.clientServiceConnection, Context.BIND_AUTO_CREATE);
            }
            // Stays in state 5 (starting) until onServiceConnected sets 6.
            if (this.clientService == null) {
                this.connectionState = 5;
            }
            // When already bound, the refresh reports the live state straight away.
            refreshConnectionStatus();
        } catch (Exception e) {
            // pendingStartService makes onResume call this method again.
            Log.w(TAG, "startClientListenerService deferred (background): " + e.getMessage());
            this.pendingStartService = true;
        }
    }

    /**
     * Ends voice capture if a connection exists. A failure is logged, and the orb is stopped later
     * by the TV's speech-stopped event.
     */
    public void stopVoice() {
        if (this.inputConnection != null) {
            try {
                this.inputConnection.stopVoice();
            } catch (Exception e) {
                Log.e(TAG, "stopVoice: socket error", e);
            }
        }
    }

    public void startSpeechOrb() {
        this.speechOrb.start();
    }

    /**
     * Flips the overlay by the recorded flag, so the keyboard button both opens and closes it.
     */
    public void toggleImeView() {
        setTextInputMode(!this.isTextInputActive);
    }
}
