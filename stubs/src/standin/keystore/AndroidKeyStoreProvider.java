/*
 * Stand-in for Android's "AndroidKeyStore" security provider, which needs the device's keystore service
 * and does not exist on the JVM that runs the app under Robolectric. It keeps the keys that the app (and
 * androidx.security-crypto's MasterKey) creates through KeyPairGenerator / KeyGenerator "AndroidKeyStore"
 * in memory for the life of the process, and hands them out through KeyStore "AndroidKeyStore".
 * Registered through stubs/keystore/java.security (surefire's -Djava.security.properties).
 */
package standin.keystore;

import java.security.Provider;

public final class AndroidKeyStoreProvider extends Provider {
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", KeyStoreSpiImpl.class.getName());
        put("KeyPairGenerator.RSA", KeyGenerators.Rsa.class.getName());
        put("KeyPairGenerator.EC", KeyGenerators.Ec.class.getName());
        put("KeyGenerator.AES", KeyGenerators.Aes.class.getName());
        put("KeyGenerator.HmacSHA256", KeyGenerators.HmacSha256.class.getName());
    }
}
