/*
 * Stand-in for Android's "AndroidKeyStore" key generators: they make the key with the JDK's own
 * generators and keep it under the alias of the Android parameter spec (KeyPairGeneratorSpec or
 * KeyGenParameterSpec, read through their getKeystoreAlias()/getKeySize() getters).
 */
package standin.keystore;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class KeyGenerators {
    private KeyGenerators() { }

    static String alias(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        try {
            return (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new InvalidAlgorithmParameterException("not an Android key store spec: " + spec);
        }
    }

    static int keySize(AlgorithmParameterSpec spec, int fallback) {
        try {
            int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
            return size > 0 ? size : fallback;
        } catch (ReflectiveOperationException e) {
            return fallback;
        }
    }

    abstract static class Pair extends KeyPairGeneratorSpi {
        private final String algorithm;
        private final int defaultSize;
        private String alias;
        private int size;

        Pair(String algorithm, int defaultSize) {
            this.algorithm = algorithm;
            this.defaultSize = defaultSize;
            this.size = defaultSize;
        }

        /**
         * A bare key size is stored here, and generation still needs a spec first; Android's key
         * store generator rejects initialization by size alone.
         */
        @Override public void initialize(int keysize, SecureRandom random) { size = keysize; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            alias = alias(params);
            // Only the alias and size are read from the spec; Android's key store also records the
            // spec's purposes, modes, paddings and authentication rules and enforces them on every
            // use, but here they are dropped.
            size = keySize(params, defaultSize);
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("initialize with a key store spec first");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                generator.initialize(size);
                KeyPair pair = generator.generateKeyPair();
                // The private key is the JDK's own object, so getEncoded gives its bytes; Android
                // key store keys give null there.
                KeyStoreSpiImpl.putPair(alias, pair.getPrivate(), pair.getPublic());
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Rsa extends Pair {
        public Rsa() { super("RSA", 2048); }
    }

    public static final class Ec extends Pair {
        public Ec() { super("EC", 256); }
    }

    abstract static class Secret extends KeyGeneratorSpi {
        private final String algorithm;
        private final int defaultSize;
        private String alias;
        private int size;
        private SecureRandom random = new SecureRandom();

        Secret(String algorithm, int defaultSize) {
            this.algorithm = algorithm;
            this.defaultSize = defaultSize;
            this.size = defaultSize;
        }

        @Override protected void engineInit(SecureRandom random) { if (random != null) this.random = random; }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            alias = alias(params);
            size = keySize(params, defaultSize);
            engineInit(random);
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            size = keysize;
            engineInit(random);
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("initialize with a key store spec first");
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, algorithm);
            KeyStoreSpiImpl.ENTRIES.put(alias, new KeyStoreSpiImpl.Entry(key, null));
            return key;
        }
    }

    public static final class Aes extends Secret {
        public Aes() { super("AES", 256); }
    }

    public static final class HmacSha256 extends Secret {
        public HmacSha256() { super("HmacSHA256", 256); }
    }
}
