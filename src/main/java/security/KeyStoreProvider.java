/*
 * Supplies TLS material for talking to the TV. Key managers come from a PKCS12 store that holds
 * one RSA key and its self-signed certificate. The trust manager performs no checks, and
 * getCertificate returns the certificate for pairing. keyStore loads the store from the app's
 * files directory. On first use it instead generates the key pair, self-signs a certificate and
 * writes the file, then caches the store for the provider's lifetime. getKeyManagers and
 * getCertificate both go through that synchronized method, so within one instance the file is
 * created once.
 */
package security;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The phone's TLS identity towards the TV: a self-signed RSA 2048 client certificate, and trust
 * in the TV's self-signed certificate. The key and certificate are made once and kept in the
 * app's files, so a TV that paired with them keeps knowing the phone.
 */
public class KeyStoreProvider {
    /**
     * These three values must stay fixed. A new file name creates a fresh identity that paired TVs
     * do not know. A new password makes loading the existing file fail. A new alias makes
     * getCertificate find nothing.
     */
    private static final String FILE = "androidtv_client.p12";
    private static final String ALIAS = "client";
    private static final char[] PASSWORD = "atvremote".toCharArray();
    /**
     * The long literal keeps 365*24*60*60*1000 = 31,536,000,000 from overflowing int.
     */
    private static final long YEAR_MS = 365L * 24 * 60 * 60 * 1000;

    private final Context context;
    private KeyStore keyStore;

    public KeyStoreProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Key managers presenting the client certificate; empty when there is none.
     */
    public KeyManager[] getKeyManagers() throws GeneralSecurityException, IOException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // One password protects both the store and the key entry, so this single value unlocks
        // both.
        factory.init(keyStore(), PASSWORD);
        return factory.getKeyManagers();
    }

    /**
     * Accepts any server certificate: every TV presents a self-signed one of its own.
     */
    public TrustManager[] getTrustManagers() throws GeneralSecurityException, IOException {
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
    }

    /**
     * The client certificate, whose public key goes into the pairing secret.
     */
    public X509Certificate getCertificate() throws GeneralSecurityException, IOException {
        return (X509Certificate) keyStore().getCertificate(ALIAS);
    }

    private synchronized KeyStore keyStore() throws GeneralSecurityException, IOException {
        if (keyStore != null) {
            return keyStore;
        }
        File file = new File(context.getFilesDir(), FILE);
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
        } else {
            // load(null, null) initializes an empty store, which a new KeyStore instance needs
            // before setKeyEntry.
            store.load(null, null);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            store.setKeyEntry(ALIAS, pair.getPrivate(), PASSWORD, new Certificate[]{selfSigned(pair)});
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, PASSWORD);
            }
        }
        // The cache is set only after the read or write succeeds. Any exception before this point
        // leaves the field null, so the next call repeats the work.
        keyStore = store;
        return store;
    }

    private static X509Certificate selfSigned(KeyPair pair) throws GeneralSecurityException {
        X500Name name = new X500Name("CN=atvremote");
        long now = System.currentTimeMillis();
        try {
            // Validity runs from one year before now to ten years after. For a current time T,
            // that is T−31,536,000,000 to T+315,360,000,000 ms. The current time in milliseconds
            // also serves as the serial number.
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now - YEAR_MS), new Date(now + 10 * YEAR_MS), name,
                    pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        } catch (OperatorCreationException e) {
            // The failure to create a Bouncy Castle signer is rewrapped, so callers deal only with
            // GeneralSecurityException.
            throw new GeneralSecurityException(e);
        }
    }
}
