// Stand-in for the "AndroidKeyStore" KeyStore of an Android device (see AndroidKeyStoreProvider).
// Holds the RSA pairs that the provider's generator makes, in one static map shared by every
// KeyStore instance; a certificate is a bare holder of the public key.
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SoftKeyStore extends KeyStoreSpi {

    private static final Map<String, KeyPair> ENTRIES = new ConcurrentHashMap<>();

    /** Forgets every key. */
    public static void clear() {
        ENTRIES.clear();
    }

    /** Creates a software RSA pair (-1 means 2048 bits) and stores it under the alias. */
    static KeyPair generate(String alias, int keySize) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize < 0 ? 2048 : keySize);
        KeyPair pair = generator.generateKeyPair();
        ENTRIES.put(alias, pair);
        return pair;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        KeyPair pair = ENTRIES.get(alias);
        return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate certificate = engineGetCertificate(alias);
        return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        KeyPair pair = ENTRIES.get(alias);
        return pair == null ? null : new KeyCertificate(pair.getPublic());
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // Always null here, where the Android keystore gives the date the entry was made.
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // Importing a key is refused, unlike the Android keystore, which stores imported private
        // and secret keys.
        throw new KeyStoreException("Keys are only made by the AndroidKeyStore generator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Keys are only made by the AndroidKeyStore generator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Certificate entries are not supported");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return ENTRIES.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return ENTRIES.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, KeyPair> e : ENTRIES.entrySet()) {
            if (e.getValue().getPublic().equals(cert.getPublicKey())) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    /** Self-signed stand-in certificate; only its public key is read. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            // Claims the X.509 type but is no X509Certificate, unlike the certificates the Android
            // keystore returns, so a cast to X509Certificate fails.
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey publicKey) throws SignatureException {
            // Compares the keys rather than checking a signature, as a real certificate's verify
            // does.
            if (!key.equals(publicKey)) {
                throw new SignatureException("Not signed by this key");
            }
        }

        @Override
        public void verify(PublicKey publicKey, String sigProvider) throws SignatureException {
            verify(publicKey);
        }

        @Override
        public String toString() {
            return "AndroidKeyStore certificate for " + key.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }
}
