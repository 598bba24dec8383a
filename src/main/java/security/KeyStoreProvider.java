package security;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * The phone's TLS identity towards the TV: a self-signed RSA 2048 client certificate, and trust
 * in the TV's self-signed certificate.
 */
public class KeyStoreProvider {
    private final Context context;

    public KeyStoreProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Key managers presenting the client certificate; empty when there is none.
     */
    public KeyManager[] getKeyManagers() throws GeneralSecurityException, IOException {
        throw new UnsupportedOperationException("issue 5");
    }

    public TrustManager[] getTrustManagers() throws GeneralSecurityException, IOException {
        throw new UnsupportedOperationException("issue 5");
    }
}
