/*
 * Stand-in for the platform keystore "AndroidKeyStore", which is device hardware that Robolectric
 * lacks. Key pairs are made by the JDK's own providers and kept in memory under the alias of the
 * KeyGenParameterSpec; the keystore finds, lists and deletes them. Tests install it as the
 * platform would.
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The key pairs, by alias. */
    private static final Map<String, KeyPair> KEYS = Collections.synchronizedMap(new LinkedHashMap<String, KeyPair>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for the platform keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Installs the provider once for the whole JVM. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class RsaGenerator extends Generator {
        public RsaGenerator() {
            super("RSA", 2048);
        }
    }

    public static final class EcGenerator extends Generator {
        public EcGenerator() {
            super("EC", 256);
        }
    }

    /** Makes a key pair through another provider and keeps it under the spec's alias. */
    abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private final int defaultSize;
        private String alias;
        private KeyPairGenerator delegate;

        Generator(String algorithm, int defaultSize) {
            this.algorithm = algorithm;
            this.defaultSize = defaultSize;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec with an alias is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            try {
                delegate = KeyPairGenerator.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (spec.getAlgorithmParameterSpec() != null) {
                delegate.initialize(spec.getAlgorithmParameterSpec(), random);
            } else {
                delegate.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : defaultSize, random);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (delegate == null) {
                throw new IllegalStateException("not initialized");
            }
            KeyPair keyPair = delegate.generateKeyPair();
            KEYS.put(alias, keyPair);
            return keyPair;
        }
    }

    /** The keystore view of the kept key pairs: private keys by alias. */
    public static final class Store extends KeyStoreSpi {
        /**
         * The stream is ignored in this stub, unlike the platform keystore, which accepts only a
         * null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The keys live in memory; there is nothing to read.
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair keyPair = KEYS.get(alias);
            return keyPair == null ? null : keyPair.getPrivate();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new ArrayList<String>(KEYS.keySet()));
            }
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * Always null in this stub, unlike the platform keystore, which gives back a self-signed
         * certificate (and a chain holding it) for each generated key pair.
         */
        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Null in this stub, unlike the platform keystore, which reports when the entry was
         * created.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // Importing always throws in this stub, unlike the platform keystore, which accepts a
            // private key with its certificate chain.
            throw new KeyStoreException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keys are not written out");
        }
    }
}
