// Stand-in for the device's "AndroidKeyStore" security provider, which the test JVM lacks.
// Replaces the Android keystore: KeyStore "AndroidKeyStore" (SoftKeyStore) and KeyPairGenerator
// "RSA" making software pairs; no hardware, no user-authentication binding. Installed by tests
// and the start command, never by the app. AES/CBC/PKCS7Padding needs nothing here: Robolectric
// registers Conscrypt and BouncyCastle, which both offer it.
package stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

public final class AndroidKeyStoreProvider extends Provider {

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Software stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", SoftKeyStore.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Adds the provider once per class loader (each Robolectric sandbox has its own). */
    public static synchronized void install() {
        Provider old = Security.getProvider("AndroidKeyStore");
        if (old != null && old.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = -1;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // Unlike the Android keystore's generator, which refuses a bare key size with
            // IllegalArgumentException, this one keeps the size and fails only later, in
            // generateKeyPair, for want of an alias.
            keySize = keysize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
                keySize = ((KeyPairGeneratorSpec) params).getKeySize();
            } else if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
                keySize = ((KeyGenParameterSpec) params).getKeySize();
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported spec: " + params);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized with a keystore alias");
            }
            try {
                return SoftKeyStore.generate(alias, keySize);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
