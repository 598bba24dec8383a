/*
 * Moves recognition results, data and errors from the calling thread onto the UI handler. Each
 * deliver method posts one Runnable that forwards its arguments unchanged to the matching
 * RemoteListener callback. The callbacks therefore run in the order they were posted, and always
 * after the deliver call has returned.
 */
package remote.net;

import android.os.Handler;

import java.util.Map;

/**
 * Delivers results, data and errors to the listener on the UI handler.
 */
public class RemoteSender {
    private final Handler uiHandler;
    private final RemoteListener listener;

    public RemoteSender(Handler uiHandler, RemoteListener listener) {
        this.uiHandler = uiHandler;
        this.listener = listener;
    }

    public void deliverResult(final String responseId, final String recognizedText, final int confidence,
                              final int finality, final Map mapData) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(responseId, recognizedText, confidence, finality, mapData);
            }
        });
    }

    /**
     * The Runnable captures a reference to responseData, not a copy. Writing into that array after
     * this call changes what onData sees.
     */
    public void deliverData(final String responseId, final int error, final int finality, final byte[] responseData) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onData(responseId, error, finality, responseData);
            }
        });
    }

    public void deliverError(final String errorReason, final int errorCode) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorReason, errorCode);
            }
        });
    }
}
