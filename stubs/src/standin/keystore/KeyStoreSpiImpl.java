/*
 * Stand-in for Android's "AndroidKeyStore" KeyStore: entries live in memory (see AndroidKeyStoreProvider).
 */
package standin.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyStoreSpiImpl extends KeyStoreSpi {
    /** One store for the process, as the device has one key store. */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    /** The certificate of a generated key pair: it carries the public key, as the app reads it. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        /**
         * Android's key store returns an X509Certificate; this is a plain Certificate whose
         * encoding is just the public key, and verify accepts any key without checking.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate(" + publicKey.getAlgorithm() + ")"; }
        @Override public PublicKey getPublicKey() { return publicKey; }
    }

    @Override public Key engineGetKey(String alias, char[] password) {
        Entry entry = ENTRIES.get(alias);
        // The key handed back is the generated JDK object, so its material can be read through
        // getEncoded, unlike a key from Android's key store.
        return entry == null ? null : entry.key;
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
        Certificate certificate = engineGetCertificate(alias);
        return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override public Certificate engineGetCertificate(String alias) {
        Entry entry = ENTRIES.get(alias);
        return entry == null ? null : entry.certificate;
    }

    @Override public Date engineGetCreationDate(String alias) {
        Entry entry = ENTRIES.get(alias);
        return entry == null ? null : entry.created;
    }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0]));
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("encoded key entries");
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
        ENTRIES.put(alias, new Entry(null, cert));
    }

    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }

    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }

    @Override public int engineSize() { return ENTRIES.size(); }

    @Override public boolean engineIsKeyEntry(String alias) {
        Entry entry = ENTRIES.get(alias);
        return entry != null && entry.key != null;
    }

    @Override public boolean engineIsCertificateEntry(String alias) {
        Entry entry = ENTRIES.get(alias);
        return entry != null && entry.key == null;
    }

    @Override public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
            if (cert.equals(e.getValue().certificate)) return e.getKey();
        }
        return null;
    }

    @Override public void engineStore(OutputStream stream, char[] password) { }

    @Override public void engineLoad(InputStream stream, char[] password) { }

    static void putPair(String alias, PrivateKey privateKey, PublicKey publicKey) {
        ENTRIES.put(alias, new Entry(privateKey, new KeyCertificate(publicKey)));
    }
}
