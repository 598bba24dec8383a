/*
 * Maintains a TLS client connection to a remote host, doing blocking socket work on a dedicated
 * network HandlerThread and reporting status through a handler on the caller's UI looper. Public
 * queue and request methods post numbered messages to the network handler, whose callback
 * connects, closes, writes raw packets, runs the keepalive check or calls the synchronized send
 * methods that write length-delimited protobuf messages. After a successful connect, a reader
 * thread loops over incoming data, either parsing protobuf messages or reading framed packets for
 * the frame decoder, and raises events on networkListener, which mostly reposts them to the
 * listener on the UI looper. DebugFlags.useProtobuf selects between the two wire modes for
 * reading, keepalive and ping handling. Text-field status and app info received from the host sit
 * in static fields shared by every instance and are read back when building IME batch edits and
 * start-input text.
 */
package remote.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.google.protobuf.ByteString;

import h.p.o.l.o.eriw.fubotorp.RemoteProto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import config.DebugFlags;
import security.KeyStoreProvider;
import protocol.ConnectionStatus;
import protocol.FrameDecoder;
import protocol.ImeEventSink;
import protocol.ImeState;
import protocol.PacketReader;
import protocol.RemoteInputData;

/**
 * TLS connection to the remote host.
 *
 * Functions of this class:
 *
 * + Handle and maintain connection state
 * + Handle I/O of incoming messages from connected host
 */
public class RemoteConnection {
    private static final String TAG = "AtvRemote.TcpClient";

    /**
     * Runs the network handler's looper; started in the constructor and quit by closeConnection,
     * after which messages sent to networkHandler are no longer processed.
     */
    private final HandlerThread networkThread;
    private final Handler networkHandler;
    /**
     * Built in the constructor on the looper of the handler passed in, with uiCallback as its
     * callback, so status messages are translated here before reaching the listener and posted
     * runnables run on that looper.
     */
    private final Handler uiHandler;
    /**
     * Supplies the key and trust managers for the TLS context built on each connect.
     */
    private final KeyStoreProvider keyStore;
    /**
     * Full-mode Wi-Fi lock taken by the reader thread when it starts, released when it ends, and
     * toggled by screenReceiver on screen on and off.
     */
    private final WifiManager.WifiLock wifiLock;
    private final InetAddress address;
    /**
     * Text form of the address, used only in log messages.
     */
    private final String hostAddress;
    private final RemoteListener listener;
    private final int port;
    private final Context context;
    /**
     * Keepalive counter: raised by each MSG_PING check and reset to zero by onPing and by a
     * successful connect; a value above 2 closes the connection.
     */
    private int retryCount = 0;
    /**
     * Delivers results, data and errors raised by the event sink; built with the UI handler and
     * listener.
     */
    private final RemoteSender sender;
    /**
     * Set in connect from the TLS socket and nulled by closeConnection; the reader thread reads
     * from it.
     */
    private InputStream inputStream;
    /**
     * Written by the reader thread (its replies) and the network thread; the send methods are
     * synchronized so that each message goes out whole.
     */
    private OutputStream outputStream;
    /**
     * Set only after the handshake succeeds in connect and nulled by closeConnection; the reader
     * loop and isConnected2 test it to decide whether the link is up.
     */
    private Socket socket;
    /**
     * Static, so one value is shared across every instance; written by the reader thread from
     * key-inject and show-request messages and read on the network thread when building batch
     * edits.
     */
    static RemoteProto.RemoteTextFieldStatus textFieldStatus;
    static RemoteProto.RemoteAppInfo remoteAppInfo;

    /**
     * Set when connect starts the reader and cleared by the reader itself as its last step.
     */
    private Thread readerThread;

    /**
     * Frame decoder for received message frames
     */
    private final FrameDecoder frameDecoder;

    /**
     * Field initializers run before this body, so networkListener, both handler callbacks,
     * readerTask and screenReceiver already exist when handed to the decoder and handlers here.
     * The network thread starts at once, but nothing connects until startConnection queues
     * MSG_RECONNECT. Of the handler argument, only its looper is used.
     */
    public RemoteConnection(Context context, InetAddress address, int port, RemoteListener listener, KeyStoreProvider keyStore, Handler uiHandler) {
        this.context = context;
        this.address = address;
        this.hostAddress = address.getHostAddress();
        this.port = port;
        this.listener = listener;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AndroidTVRemote");
        frameDecoder = new FrameDecoder(networkListener);
        networkThread = new HandlerThread("ATVRemote.Network");
        networkThread.start();
        networkHandler = new Handler(networkThread.getLooper(), networkCallback);
        this.uiHandler = new Handler(uiHandler.getLooper(), uiCallback);
        this.keyStore = keyStore;
        sender = new RemoteSender(this.uiHandler, this.listener);
    }

    /**
     * Posts MSG_HANDSHAKE_COMPLETED to the UI handler, which calls listener.onHandshakeCompleted;
     * used from the handshake listener registered in connect.
     */
    private void scheduleRetry() {
        uiHandler.sendEmptyMessage(MSG_HANDSHAKE_COMPLETED);
    }

    /**
     * Called in case of a SSL handshake failure.
     *
     * @param e exception thrown during handshake
     */
    private void onHandshakeFailed(Exception e) {
        // Reached from connect's outer catch, so it covers every failure before the streams are
        // opened: an empty key-manager list, context setup, socket creation and the handshake
        // itself.
        Log.e(TAG, String.format("SSL Handshake with %s failed: %s", hostAddress == null ? "NULL" : hostAddress, e.getMessage()));
        // Closes without the generic disconnect notice so the listener hears only the specific
        // handshake failure posted next.
        closeConnection(false);
        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_HANDSHAKE_FAILED, e));
    }

    /**
     * Schedules the keepalive check after a delay, replacing a pending one
     */
    private void scheduleKeepAlive() {
        // Only framed mode uses this timer; in protobuf mode the reader answers the host's ping
        // requests directly. Removing first keeps at most one check pending, so each call pushes
        // the next check 15 seconds out; packets sent every 10 seconds keep postponing it.
        if (!DebugFlags.useProtobuf) {
            networkHandler.removeMessages(MSG_PING);
            networkHandler.sendEmptyMessageDelayed(MSG_PING, KEEPALIVE_DELAY_MS);
        }
    }

    // network listener
    private final ImeEventSink networkListener = new ImeEventSink() {
        // Most callbacks repost to the UI handler so the listener runs on the UI looper whichever
        // thread raised the event; the request-response callbacks call listener.onResponse
        // directly on the calling thread, and result, data and error go through sender.
        @Override
        public void onVoiceEnd() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVoiceEnd();
                }
            });
        }

        @Override
        public void onState(final ImeState state) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onState(state);
                }
            });
        }

        @Override
        public void onVoiceStart() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVoiceStart();
                }
            });
        }

        @Override
        public void onProcessFlag(final boolean process) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProcessFlag(process);
                }
            });
        }

        @Override
        public void onErrorCode(final int errorCode) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onErrorCode(errorCode);
                }
            });
        }

        @Override
        public void onCommand(final String telecommand) {
            // ignored
        }

        @Override
        public void onCompletions(final CompletionInfo[] array) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompletions(array);
                }
            });
        }

        @Override
        public void onActive(final int version, final String localizedLabel, final RemoteInputData inputData) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onActive(version, localizedLabel, inputData);
                }
            });
        }

        @Override
        public void onStartInput(final EditorInfo editorInfo, final boolean restarting, final ExtractedText extractedText, final boolean stableToHost) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStartInput(editorInfo, restarting, extractedText, stableToHost);
                }
            });
        }

        @Override
        public void onKeyPressed(final byte keyCode) {
            uiHandler.post(new KeyPressRunnable(keyCode));
        }

        // Unlike onKeyPressed and onKeyReleased, the direction here is taken from the sign of the
        // key code inside KeyDispatchRunnable.
        @Override
        public void onKeyEvent(final byte keyCode) {
            uiHandler.post(new KeyDispatchRunnable(keyCode));
        }

        @Override
        public void onCursorCapsMode(final long requestId, final int capsMode) {
            // Called directly, not posted, so the response reaches the listener on whichever
            // thread raised it.
            listener.onResponse(requestId, capsMode);
        }

        @Override
        public void onTextBeforeCursor(final long requestId, final CharSequence text) {
            listener.onResponse(requestId, text);
        }

        @Override
        public void onKeyReleased(final byte keyCode) {
            uiHandler.post(new KeyReleaseRunnable(keyCode));
        }

        @Override
        public void onResult(final String responseId, final String recognizedText, final int confidence, final int finality, final Map mapData) {
            // Result, data and error go to sender rather than being posted here.
            sender.deliverResult(responseId, recognizedText, confidence, finality, mapData);
        }

        @Override
        public void onPing() {
            // Any ping from the host resets the keepalive counter, so the MSG_PING check starts
            // counting again from zero.
            retryCount = 0;
            // Only framed mode replies here, with the fixed ping-response packet through
            // sendPacket; in protobuf mode sendPingResponse has already written the reply before
            // calling this.
            if (!DebugFlags.useProtobuf) {
                sendPacket(ConnectionStatus.pingResponse);
            }
        }

        @Override
        public void onPrivateCommand(final int actionCode, final Bundle appPrivateCommandData) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPrivateCommand(actionCode, appPrivateCommandData);
                }
            });
        }

        @Override
        public void onFinishInput() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinishInput();
                }
            });
        }

        @Override
        public void onSelectedText(final long requestId, final CharSequence text) {
            listener.onResponse(requestId, text);
        }

        @Override
        public void onExtractedText(final long requestId, final ExtractedText text) {
            listener.onResponse(requestId, text);
        }

        @Override
        public void onData(final String responseId, final int error, final int finality, final byte[] responseData) {
            sender.deliverData(responseId, error, finality, responseData);
        }

        @Override
        public void onImeOptions(final int imeOptions) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onImeOptions(imeOptions);
                }
            });
        }

        @Override
        public void onError(final String errorReason, final int errorCode) {
            sender.deliverError(errorReason, errorCode);
        }

        @Override
        public void onTextAfterCursor(final long requestId, final CharSequence text) {
            listener.onResponse(requestId, text);
        }

        // --- Runnables posting key callbacks to the UI thread ---

        class KeyPressRunnable implements Runnable {
            final byte key;

            KeyPressRunnable(byte key) {
                super();
                this.key = key;
            }

            @Override
            public void run() {
                listener.onKeyPressed(key);
            }
        }

        class KeyReleaseRunnable implements Runnable {
            final byte key;

            KeyReleaseRunnable(byte key) {
                super();
                this.key = key;
            }

            @Override
            public void run() {
                listener.onKeyReleased(key);
            }
        }

        class KeyDispatchRunnable implements Runnable {
            final byte key;

            KeyDispatchRunnable(byte key) {
                super();
                this.key = key;
            }

            @Override
            public void run() {
                // A byte is signed, so codes 1 to 127 count as presses and 0 or any of -128 to -1
                // as releases; for example 5 calls onKeyPressed(5) and -5 calls onKeyReleased(-5).
                if (key >= 1) {
                    listener.onKeyPressed(key);
                } else {
                    listener.onKeyReleased(key);
                }
            }
        }
    };

    /**
     * Sends one batch edit holding the last typed character and the cursor index at the end of
     * text. With both stored host statuses present it echoes the host's field counter and IME
     * counter; otherwise it sets field counter 1 and needs only the app info. Runs on the network
     * thread for MSG_IME_BATCH_EDIT, and the lock keeps it from interleaving with other writers.
     * For example text "hello" and typed "ho" send param1 and param2 of 4 and str "o".
     */
    public synchronized void sendImeBatchEdit(String text, String typed) {
        if (outputStream == null) {
            Log.w(TAG, "SendimeOptions: output stream is null, dropping");
            return;
        }
        if (textFieldStatus != null && remoteAppInfo != null && typed.length() > 0) {
            RemoteProto.RemoteMessage.Builder msg = RemoteProto.RemoteMessage.newBuilder();
            RemoteProto.RemoteEditInfo.Builder editInfo = RemoteProto.RemoteEditInfo.newBuilder().setInsert(0);
            // Local copies keep both counters from one consistent pair of objects even if the
            // reader thread replaces the static fields while this message is built.
            RemoteProto.RemoteTextFieldStatus status = textFieldStatus;
            RemoteProto.RemoteAppInfo appInfo = remoteAppInfo;
            // The cursor position is the last index of text and is sent as both param1 and param2.
            // For text "abc" both are 2; an empty text gives -1.
            int cursor = text.length() - 1;
            // Takes the last character; an empty typed goes to the branch below, which sends
            // nothing for it. For example, "xyz" sends "z".
            String lastChar = String.valueOf(typed.charAt(typed.length() - 1));
            msg.setRemoteImeBatchEdit(
                    RemoteProto.RemoteImeBatchEdit.newBuilder()
                            .setFieldCounter(status.getCounterField())
                            .setImeCounter(appInfo.getCounter())
                            .setEditInfo(editInfo
                                    .setTextFieldStatus(RemoteProto.RemoteImeObject.newBuilder().setParam1(cursor).setParam2(cursor).setStr(lastChar).build())
                                    .build())
                            .build());
            try {
                msg.build().writeDelimitedTo(outputStream);
            } catch (IOException io) {
                Log.w(TAG, "SendimeOptions (with field status) failed", io);
            }
        } else {
            RemoteProto.RemoteMessage.Builder msg = RemoteProto.RemoteMessage.newBuilder();
            RemoteProto.RemoteEditInfo.Builder editInfo = RemoteProto.RemoteEditInfo.newBuilder().setInsert(0);
            RemoteProto.RemoteImeBatchEdit.Builder batchEdit = RemoteProto.RemoteImeBatchEdit.newBuilder();
            RemoteProto.RemoteAppInfo appInfo = remoteAppInfo;
            if (appInfo == null) {
                Log.w(TAG, "SendimeOptions: remoteAppInfo is null, dropping");
                return;
            }
            // Without a stored text-field status the field counter is fixed at 1, and only the IME
            // counter comes from the host.
            batchEdit.setFieldCounter(1).setImeCounter(appInfo.getCounter());
            // An empty typed sends nothing in this branch.
            if (typed.length() > 0) {
                int cursor = text.length() - 1;
                String lastChar = String.valueOf(typed.charAt(typed.length() - 1));
                msg.setRemoteImeBatchEdit(
                        batchEdit.setEditInfo(editInfo
                                .setTextFieldStatus(RemoteProto.RemoteImeObject.newBuilder().setParam1(cursor).setParam2(cursor).setStr(lastChar).build())
                                .build())
                                .build());
                try {
                    msg.build().writeDelimitedTo(outputStream);
                } catch (IOException io) {
                    Log.w(TAG, "SendimeOptions (fallback) failed", io);
                }
            }
        }
    }

    /**
     * Handler callback for network thread
     */
    private final Handler.Callback networkCallback = new Handler.Callback() {

        // Runs on the network thread, so every blocking connect, close and write happens off the
        // UI looper, one at a time, in the order the messages were queued.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECONNECT:
                    connect();
                    break;
                case MSG_DISCONNECT:
                    // An arg1 of 1, as set by requestDisconnect, makes closeConnection post
                    // MSG_DISCONNECTED.
                    closeConnection(msg.arg1 == 1);
                    break;
                case MSG_DATA:
                    try {
                        // Raw framed bytes queued by sendPacket; a failed write reaches the
                        // listener as onWriteFailed through MSG_PACKAGE_SIZE_ERROR and leaves the
                        // socket open.
                        outputStream.write((byte[]) msg.obj);
                        outputStream.flush();
                    } catch (IOException e) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PACKAGE_SIZE_ERROR, e));
                    }
                    break;
                case MSG_PING:
                    // Trace with no ping from the host: checks at 15 s and 30 s raise the count to
                    // 1 and 2 and reschedule; the one at 45 s makes it 3, which exceeds 2, so the
                    // connection closes with notification and no further check is scheduled.
                    if (++retryCount > 2) {
                        closeConnection(true);
                    } else {
                        scheduleKeepAlive();
                    }
                    break;
                case MSG_KEY:
                    // arg1 is the key code and arg2 the direction, as packed by queueKeyPress.
                    sendKeyPress(msg.arg1, msg.arg2);
                    break;
                case MSG_VBEGIN:
                    sendVoiceBegin();
                    break;
                case MSG_VCONFIG:
                    sendVoiceConfig();
                    break;
                case MSG_VPAYLOAD:
                    sendVoicePayload((byte[]) msg.obj);
                    break;
                case MSG_VEND:
                    sendVoiceEnd();
                    break;
                case MSG_IME_BATCH_EDIT:
                    // The keys arg1 and arg2 must match those written by queueImeBatchEdit.
                    Bundle bundle = msg.getData();
                    String text = bundle.getString("arg1");
                    String typed = bundle.getString("arg2");
                    sendImeBatchEdit(text, typed);
                    break;
            }
            // Returning true marks every message, unknown codes included, as handled, so the
            // Handler's own handleMessage is never called.
            return true;
        }
    };

    /**
     * Handler callback for UI thread
     */
    private final Handler.Callback uiCallback = new Handler.Callback() {
        // Runs on the UI looper and turns each status code into the matching listener call;
        // failure codes carry their exception in obj.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    listener.onConnecting();
                    break;
                case MSG_CONNECTED:
                    listener.onConnected();
                    break;
                case MSG_DISCONNECTED:
                    listener.onDisconnected();
                    break;
                case MSG_HANDSHAKE_COMPLETED:
                    listener.onHandshakeCompleted();
                    break;
                case MSG_INCOMING_DATA:
                    // Decodes on the UI thread; a negative decoder result is passed on as the
                    // protocol error code.
                    int ret = frameDecoder.decode((byte[]) msg.obj);
                    if (ret < 0) {
                        listener.onProtocolError(ret);
                    }
                    break;
                case MSG_PROTOCOL_ERROR:
                    listener.onProtocolError(msg.arg1);
                    break;
                case MSG_CONNECT_FAILED:
                    listener.onConnectFailed((Exception) msg.obj);
                    break;
                case MSG_HANDSHAKE_FAILED:
                    listener.onHandshakeFailed((Exception) msg.obj);
                    break;
                case MSG_PACKAGE_SIZE_ERROR:
                    listener.onWriteFailed((Exception) msg.obj);
                    break;
            }
            return true;
        }
    };

    /**
     * Connects the socket.
     *
     * <p/>
     * This method is blocking.
     */
    private void connect() {
        // Runs on the network thread for MSG_RECONNECT and blocks it for the whole attempt.
        // Failures before the streams are obtained go to the outer catch and onHandshakeFailed;
        // failures while opening streams or starting the reader go to onConnectFailed. Both close
        // without a disconnect notice and report the specific failure instead.
        try {

            KeyManager[] keyManagers = keyStore.getKeyManagers();
            TrustManager[] trustManagers = keyStore.getTrustManagers();

            // An empty list is rejected before any socket is opened; the exception ends up in
            // onHandshakeFailed.
            if (keyManagers.length == 0) {
                throw new IllegalStateException("No key managers");
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The key store's managers supply both the client identity and the trust decisions for
            // this context.
            sslContext.init(keyManagers, trustManagers, new SecureRandom());

            // createSocket with an address and port returns an already connected socket, so the
            // TCP connect happens here.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port);
            sslSocket.setNeedClientAuth(true);
            // TCP_NODELAY disables Nagle batching so small key and voice messages are sent at
            // once.
            sslSocket.setUseClientMode(true);
            sslSocket.setKeepAlive(true);
            sslSocket.setTcpNoDelay(true);

            // Blocks until the handshake completes or throws.
            sslSocket.startHandshake();
            sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                @Override
                public void handshakeCompleted(HandshakeCompletedEvent event) {
                    scheduleRetry();
                }
            });

            // The field is set only after the handshake succeeds, so the reader loop and
            // isConnected2 see no half-established connection.
            socket = sslSocket;

            try {

                inputStream = sslSocket.getInputStream();
                outputStream = socket.getOutputStream();
                // The reader starts only after both streams are set, since its loop reads
                // inputStream and its replies write outputStream.
                readerThread = new Thread(readerTask);
                readerThread.start();

                // A fresh connection starts with a zero keepalive count.
                retryCount = 0;
                uiHandler.sendEmptyMessage(MSG_CONNECTED);
            } catch (Exception e) {
                onConnectFailed(e);
            }

        } catch (Exception e) {
            onHandshakeFailed(e);
        }
    }

    /**
     * Closes the socket.
     *
     * @param notify notify main thread
     */
    private void closeConnection(boolean notify) {
        // Drops every pending network message, including queued writes and the keepalive check,
        // and quits the network looper.
        networkHandler.removeCallbacksAndMessages(null);
        networkThread.quit();

        // Each stream and the socket are closed independently and nulled even if close throws;
        // closing the socket ends a blocking read in the reader thread, and its loop stops once
        // socket is null.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            inputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            outputStream = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }

        // The hasMessages check keeps repeated closes from queuing more than one pending
        // MSG_DISCONNECTED.
        if (notify && !uiHandler.hasMessages(MSG_DISCONNECTED)) {
            uiHandler.sendEmptyMessage(MSG_DISCONNECTED);
        }
    }

    /**
     * Called in case a connection attempt failed.
     *
     * @param e exception thrown
     */
    private void onConnectFailed(Exception e) {
        Log.e(TAG, String.format("Failed to connect to %s", hostAddress == null ? "NULL" : hostAddress), e);
        // Closes without notify so the listener receives onConnectFailed instead of
        // onDisconnected.
        closeConnection(false);

        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CONNECT_FAILED, e));
    }

    /**
     * Runnable reading incoming packets from the host while the socket is connected.
     */
    private final Runnable readerTask = new Runnable() {
        // Runs on readerThread for the life of one connection; the lock and receiver set up at the
        // top are undone after the loop.
        @Override
        public void run() {
            wifiLock.acquire();
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(screenReceiver, screenFilter);

            // One buffer sized to the 64 KiB limit is reused for every framed packet, each copied
            // out to an exact-size array before decoding.
            byte[] packetBuffer = new byte[MAX_RECEIVE_BUFFER];
            int packetSize;

            while (socket != null && socket.isConnected()) {
                // The mode flag is checked on every pass of the loop, not once per connection.
                if (DebugFlags.useProtobuf) {    // protobuf message processing
                    try {
                        // Blocks until a whole length-delimited message arrives; the protobuf
                        // library returns null only when the stream ends before a new message
                        // starts.
                        RemoteProto.RemoteMessage msgDataNew = RemoteProto.RemoteMessage.parseDelimitedFrom(inputStream);
                        if (msgDataNew == null) {
                            // end of stream
                            requestDisconnect();
                            break;
                        }
                        // One message may carry several parts, each checked in this order; a key
                        // inject therefore updates the stored statuses before a batch edit or show
                        // request in the same message reads them.
                        if (msgDataNew.hasRemoteConfigure()) {
                            int code = msgDataNew.getRemoteConfigure().getCode1();
                            // Echoes the host's configure code back together with this device's
                            // description.
                            sendConfiguration(code);
                        }
                        if (msgDataNew.hasRemoteSetActive()) {
                            sendActive();
                        }
                        if (msgDataNew.hasRemotePingRequest()) {
                            int val = msgDataNew.getRemotePingRequest().getVal1();
                            // The reply repeats the host's value, and sendPingResponse then resets
                            // the keepalive counter through onPing.
                            sendPingResponse(val);
                        }
                        if (msgDataNew.hasRemoteVoicePayload()) {
                            // An incoming voice payload is reported to the listener as onVoiceEnd.
                            networkListener.onVoiceEnd();
                        }
                        if (msgDataNew.hasRemoteImeKeyInject()) {
                            if (msgDataNew.getRemoteImeKeyInject().hasTextFieldStatus()) {
                                textFieldStatus = msgDataNew.getRemoteImeKeyInject().getTextFieldStatus();
                            }
                            if (msgDataNew.getRemoteImeKeyInject().hasAppInfo()) {
                                remoteAppInfo = msgDataNew.getRemoteImeKeyInject().getAppInfo();
                            }
                        }
                        if (msgDataNew.hasRemoteImeBatchEdit()) {
                            // A positive IME counter starts input from the last stored text-field
                            // status, or from an empty field when the host has sent none. A counter
                            // of zero or less finishes input.
                            if (msgDataNew.getRemoteImeBatchEdit().getImeCounter() > 0) {
                                new EditorInfo();
                                RemoteProto.RemoteTextFieldStatus status = textFieldStatus != null ? textFieldStatus
                                        : RemoteProto.RemoteTextFieldStatus.getDefaultInstance();
                                ExtractedText extractedResponse = new ExtractedText();
                                extractedResponse.text = status.getValue();
                                extractedResponse.selectionStart = status.getStart();
                                extractedResponse.selectionEnd = status.getEnd();
                                // No EditorInfo is passed; only the text and its selection bounds
                                // come from the host.
                                networkListener.onStartInput(null, false, extractedResponse, false);
                            } else {
                                networkListener.onFinishInput();
                            }
                        }
                        if (msgDataNew.hasRemoteImeShowRequest()) {
                            // A show request may carry a new field status; otherwise the
                            // previously stored one is shown again, or an empty field if none was.
                            if (msgDataNew.getRemoteImeShowRequest().hasRemoteTextFieldStatus()) {
                                textFieldStatus = msgDataNew.getRemoteImeShowRequest().getRemoteTextFieldStatus();
                            }
                            RemoteProto.RemoteTextFieldStatus status = textFieldStatus != null ? textFieldStatus
                                    : RemoteProto.RemoteTextFieldStatus.getDefaultInstance();
                            ExtractedText extractedResponse = new ExtractedText();
                            extractedResponse.text = status.getValue();
                            extractedResponse.selectionStart = status.getStart();
                            extractedResponse.selectionEnd = status.getEnd();
                            networkListener.onStartInput(null, false, extractedResponse, false);
                        }

                    } catch (Throwable ex) {
                        // Any parse or send failure queues a disconnect on the network thread; the
                        // loop keeps running until closeConnection has cleared socket.
                        Log.e(TAG, "Packet parser threw an exception", ex);
                        requestDisconnect();
                    }
                } else {  // framed packet processing
                    try {
                        packetSize = PacketReader.readPacket(inputStream, packetBuffer);
                        // PACKET_EXIT from the reader disconnects and leaves the loop; other
                        // negative sizes are reported as protocol errors and reading continues.
                        if (PACKET_EXIT == packetSize) {
                            requestDisconnect();
                            break;
                        } else if (packetSize >= 0) {
                            // For example a 12-byte packet becomes a new 12-byte array, so the
                            // decoder sees no leftover bytes from a larger earlier packet.
                            byte[] packet = new byte[packetSize];
                            System.arraycopy(packetBuffer, 0, packet, 0, packetSize);
                            int ret = frameDecoder.decode(packet);
                            if (ret < 0) {
                                // arg1 carries the decoder's negative result, as the branch below
                                // carries the reader's.
                                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PROTOCOL_ERROR, ret, 0));
                            }
                        } else {
                            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PROTOCOL_ERROR, packetSize, 0));
                        }
                    } catch (Throwable ex) {
                        Log.e(TAG, "Packet parser threw an exception", ex);
                        requestDisconnect();
                    }
                }
            }

            // Runs however the loop ended, pairing with the registration and lock acquisition at
            // the top.
            context.unregisterReceiver(screenReceiver);
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }

            readerThread = null;
        }
    };

    /**
     * Holds the Wi-Fi lock while the screen is on and the socket is connected.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        // Registered only while readerTask runs. On screen on it takes the lock again only if the
        // socket is still connected; on screen off it releases it, and the isHeld checks avoid
        // acquiring twice or releasing an unheld lock.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (isConnected2() && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    };

    /**
     * Replies to the host's configure request with the same code and a device-info block built
     * from the Build fields and this app's package name; called from the reader thread, and a null
     * stream drops the reply with a log line.
     */
    public synchronized void sendConfiguration(int code) {
        RemoteProto.RemoteMessage msg = null;
        if (outputStream == null) {
            Log.w(TAG, "sendConfigurationNew: output stream is null, dropping");
            return;
        }
        msg = RemoteProto.RemoteMessage.newBuilder().build();
        RemoteProto.RemoteDeviceInfo remoteDeviceInfo =
            RemoteProto.RemoteDeviceInfo.newBuilder()
                .setModel(Build.MODEL)
                .setVendor(Build.MANUFACTURER)
                .setUnknown1(1)
                .setUnknown2(Build.VERSION.RELEASE)
                .setPackageName(context.getPackageName())
                .setAppVersion("1.1111")
                .build();
        RemoteProto.RemoteConfigure conf =
            RemoteProto.RemoteConfigure.newBuilder()
                .setCode1(code)
                .setDeviceInfo(remoteDeviceInfo)
                .build();
        msg = msg.newBuilderForType()
                .setRemoteConfigure(conf)
                .build();
        try {
            msg.writeDelimitedTo(outputStream);
        } catch (IOException e) {
            Log.w(TAG, "sendConfigurationNew failed", e);
        }
    }

    /**
     * Sends a set-active message and, only when the write succeeds, reports onActive with version
     * 0 and no label or input data.
     */
    public synchronized void sendActive() {
        if (outputStream == null) {
            Log.w(TAG, "sendActive: output stream is null, dropping");
            return;
        }
        RemoteProto.RemoteMessage.Builder msg = RemoteProto.RemoteMessage.newBuilder();
        RemoteProto.RemoteSetActive remoteSetActive =
            RemoteProto.RemoteSetActive.newBuilder()
                .setActive(639)
                .build();
        msg.setRemoteSetActive(remoteSetActive);
        try {
            msg.build().writeDelimitedTo(outputStream);
        } catch (IOException e) {
            Log.w(TAG, "sendActive failed", e);
            return;
        }
        networkListener.onActive(0, null, null);
    }

    /**
     * The direction is shifted by one before sending, so a direction of 0 goes out as enum value 1
     * and 1 as 2.
     */
    public synchronized void sendKeyPress(int keyCode, int direction) {
        if (outputStream == null) {
            Log.w(TAG, "sendKeyPressNew: output stream is null, dropping");
            return;
        }
        RemoteProto.RemoteMessage.Builder msg = RemoteProto.RemoteMessage.newBuilder();
        RemoteProto.RemoteKeyInject remoteKeyInject =
            RemoteProto.RemoteKeyInject.newBuilder()
                .setKeyCodeValue(keyCode)
                .setDirectionValue(direction + 1)
                .build();
        msg.setRemoteKeyInject(remoteKeyInject);
        try {
            msg.build().writeDelimitedTo(outputStream);
        } catch (IOException e) {
            Log.w(TAG, "sendKeyPressNew failed", e);
        }
    }

    /**
     * Queues a packet for the receiving host.
     *
     * @param data packet data
     */
    public void sendPacket(byte[] data) {
        // Packets up to 65536 bytes are queued and one of 65537 or more is dropped with a log
        // line; queuing also pushes the keepalive check 15 seconds out. The network thread writes
        // the array later, so the caller should not change it after this call.
        if (data.length <= MAX_RECEIVE_BUFFER) {
            scheduleKeepAlive();
            networkHandler.sendMessage(networkHandler.obtainMessage(MSG_DATA, data));
        } else {
            Log.e(TAG, String.format("Packet size %d exceeds host receive buffer size %d, dropping.", data.length, MAX_RECEIVE_BUFFER));
        }
    }

    /**
     * Key code and direction travel in arg1 and arg2 of MSG_KEY and are sent by sendKeyPress on
     * the network thread.
     */
    public void queueKeyPress(int keyCode, int direction) {
        networkHandler.sendMessage(networkHandler.obtainMessage(MSG_KEY, keyCode, direction));
    }

    /**
     * Announces voice input with session id -1 and a 44100 Hz mono 16-bit PCM configuration.
     */
    public synchronized void sendVoiceBegin() {
        if (outputStream == null) {
            Log.w(TAG, "sendNewVoiceBegin: output stream is null, dropping");
            return;
        }
        RemoteProto.RemoteMessage.Builder msg = RemoteProto.RemoteMessage.newBuilder();
        RemoteProto.RemoteVoiceBegin remoteVoiceBegin =
            RemoteProto.RemoteVoiceBegin.newBuilder()
                .setSessionId(-1)
                .setRemoteVoiceConfig(RemoteProto.RemoteVoiceConfig.newBuilder()
                        .setSampleRate(44100)
                        .setChannelConfig(AudioFormat.CHANNEL_IN_MONO)
                        .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .build();
        msg.setRemoteVoiceBegin(remoteVoiceBegin);
        try {
            msg.build().writeDelimitedTo(outputStream);
        } catch (IOException e) {
            Log.w(TAG, "sendNewVoiceBegin failed (socket likely closing)", e);
        }
    }

    /**
     * Sends the same message type as sendVoiceBegin but with a 16000 Hz sample rate; this is the
     * one requestVoiceConfig queues.
     */
    public synchronized void sendVoiceConfig() {
        if (outputStream == null) {
            Log.w(TAG, "sendNewVoiceConfig: output stream is null, dropping");
            return;
        }
        RemoteProto.RemoteMessage.Builder msg = RemoteProto.RemoteMessage.newBuilder();
        RemoteProto.RemoteVoiceBegin remoteVoiceBegin =
            RemoteProto.RemoteVoiceBegin.newBuilder()
                .setSessionId(-1)
                .setRemoteVoiceConfig(RemoteProto.RemoteVoiceConfig.newBuilder()
                        .setSampleRate(16000)
                        .setChannelConfig(AudioFormat.CHANNEL_IN_MONO)
                        .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .build();
        msg.setRemoteVoiceBegin(remoteVoiceBegin);
        try {
            msg.build().writeDelimitedTo(outputStream);
        } catch (IOException e) {
            Log.w(TAG, "sendNewVoiceConfig failed (socket likely closing)", e);
        }
    }

    /**
     * Starts the TCP connection.
     */
    public void startConnection(boolean connecting) {
        // With connecting true, onConnecting is posted to the UI before the network thread begins
        // the blocking connect.
        if (connecting) {
            uiHandler.sendEmptyMessage(MSG_CONNECT);
        }
        networkHandler.sendEmptyMessage(MSG_RECONNECT);
    }

    /**
     * The reply echoes val; onPing runs afterwards even when the write fails, so the keepalive
     * counter is reset either way.
     */
    public synchronized void sendPingResponse(int val) {
        if (outputStream == null) {
            Log.w(TAG, "sendPing: output stream is null, dropping");
            return;
        }
        RemoteProto.RemoteMessage.Builder msg = RemoteProto.RemoteMessage.newBuilder();
        RemoteProto.RemotePingResponse remotePingResponse =
            RemoteProto.RemotePingResponse.newBuilder()
                .setVal1(val)
                .build();
        msg.setRemotePingResponse(remotePingResponse);
        try {
            msg.build().writeDelimitedTo(outputStream);
        } catch (IOException e) {
            Log.w(TAG, "sendPing failed", e);
        }
        networkListener.onPing();
    }

    public synchronized void sendVoiceEnd() {
        RemoteProto.RemoteMessage.Builder msg = RemoteProto.RemoteMessage.newBuilder();
        RemoteProto.RemoteVoiceEnd remoteVoiceEnd =
            RemoteProto.RemoteVoiceEnd.newBuilder()
                .setSessionId(-1)
                .build();
        msg.setRemoteVoiceEnd(remoteVoiceEnd);
        try {
            // Without a connection there is nothing to write to; the listener still hears the end.
            if (outputStream != null) {
                msg.build().writeDelimitedTo(outputStream);
            }
        } catch (SocketException se) {
            // ignored
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after a write, a skipped write or either caught exception, so the listener
        // always hears the end of voice.
        networkListener.onVoiceEnd();
    }

    /**
     * Raises onVoiceStart for the UI looper at once, then queues the 16000 Hz voice config for the
     * network thread.
     */
    public void requestVoiceConfig() {
        networkListener.onVoiceStart();
        networkHandler.sendMessage(networkHandler.obtainMessage(MSG_VCONFIG));
    }

    public void requestDisconnect() {
        // Cancels any queued reconnect and queues at most one disconnect; arg1 of 1 asks
        // closeConnection to notify the UI.
        networkHandler.removeMessages(MSG_RECONNECT);
        if (!networkHandler.hasMessages(MSG_DISCONNECT)) {
            networkHandler.sendMessage(networkHandler.obtainMessage(MSG_DISCONNECT, 1, 0));
        }
    }

    public void requestVoiceEnd() {
        networkHandler.sendMessage(networkHandler.obtainMessage(MSG_VEND));
    }

    /**
     * The buffer is copied only when the network thread runs sendVoicePayload, so the caller
     * should not reuse the array before then.
     */
    public void queueVoicePayload(byte[] buffer) {
        networkHandler.sendMessage(networkHandler.obtainMessage(MSG_VPAYLOAD, buffer));
    }

    /**
     * Reading socket into a local once means a concurrent closeConnection nulling the field
     * between the null check and isConnected cannot cause a NullPointerException.
     */
    public boolean isConnected2() {
        Socket socket = this.socket;
        return socket != null && socket.isConnected();
    }

    /**
     * ByteString.copyFrom copies the whole array, so its full length is sent as the payload.
     */
    public synchronized void sendVoicePayload(byte[] buffer) {
        if (outputStream == null) {
            Log.w(TAG, "sendNewVoicePayload: output stream is null, dropping");
            return;
        }
        RemoteProto.RemoteMessage.Builder msg = RemoteProto.RemoteMessage.newBuilder();
        RemoteProto.RemoteVoicePayload remoteVoicePayload =
            RemoteProto.RemoteVoicePayload.newBuilder()
                .setRemoteVoicePayload(ByteString.copyFrom(buffer))
                .build();
        msg.setRemoteVoicePayload(remoteVoicePayload);
        try {
            msg.build().writeDelimitedTo(outputStream);
        } catch (IOException e) {
            Log.w(TAG, "sendNewVoicePayload failed", e);
        }
    }

    /**
     * Both strings go into a Bundle because a Message has only two int arguments and a single
     * object slot.
     */
    public void queueImeBatchEdit(String text, String typed) {
        Bundle bundle = new Bundle();
        bundle.putString("arg1", text);
        bundle.putString("arg2", typed);
        Message message = networkHandler.obtainMessage(MSG_IME_BATCH_EDIT);
        message.setData(bundle);
        networkHandler.sendMessage(message);
    }

    /**
     * Result of PacketReader.readPacket on which the reader loop disconnects and stops reading.
     */
    static final int PACKET_EXIT = -5;

    // Messages handled on the network thread

    /**
     * Message to open the socket.
     */
    private static final int MSG_RECONNECT = 1;

    /**
     * arg1 of 1 makes closeConnection post MSG_DISCONNECTED; requestDisconnect keeps at most one
     * of these queued.
     */
    private static final int MSG_DISCONNECT = 2;

    /**
     * Message to write data to the socket
     */
    private static final int MSG_DATA = 3;

    /**
     * Message for the keepalive timeout.
     */
    private static final int MSG_PING = 4;

    /**
     * Carries the key code in arg1 and the direction in arg2.
     */
    private static final int MSG_KEY = 5;

    /**
     * Handled by sendVoiceBegin on the network thread.
     */
    private static final int MSG_VBEGIN = 6;

    private static final int MSG_VCONFIG = 7;

    /**
     * obj holds the raw audio bytes for sendVoicePayload.
     */
    private static final int MSG_VPAYLOAD = 8;

    private static final int MSG_VEND = 9;

    /**
     * The network codes 1 to 10 share numbers with the UI codes 1 to 9 below; this works because
     * each code set is only sent to its own handler.
     */
    private static final int MSG_IME_BATCH_EDIT = 10;

    // Messages handled on the UI thread

    /**
     * Message sent upon initiating a connection.
     */
    private static final int MSG_CONNECT = 1;

    /**
     * Message sent when the socket connection has been opened.
     */
    private static final int MSG_CONNECTED = 2;

    /**
     * Message sent in case the socket was closed (after it was disconnected).
     */
    private static final int MSG_DISCONNECTED = 3;

    /**
     * Message sent when the SSL handshake has completed.
     */
    private static final int MSG_HANDSHAKE_COMPLETED = 4;

    /**
     * Message for passing received packets to the UI thread.
     */
    private static final int MSG_INCOMING_DATA = 5;

    /**
     * Message sent when packet parser encountered a format error.
     */
    private static final int MSG_PROTOCOL_ERROR = 6;

    /**
     * Message sent if the SSL handshake failed
     */
    private static final int MSG_HANDSHAKE_FAILED = 7;

    /**
     * Message sent if connecting the socket failed.
     */
    private static final int MSG_CONNECT_FAILED = 8;

    /**
     * Message sent if an exception is thrown while writing a packet.
     */
    private static final int MSG_PACKAGE_SIZE_ERROR = 9;

    /**
     * 65536 bytes is both the read buffer size for framed packets and the largest packet
     * sendPacket accepts.
     */
    public static final int MAX_RECEIVE_BUFFER = 65536;
    /**
     * Interval between keepalive checks; three checks in a row without a host ping, about 45
     * seconds, close the connection.
     */
    private static final long KEEPALIVE_DELAY_MS = 15000L;
}
