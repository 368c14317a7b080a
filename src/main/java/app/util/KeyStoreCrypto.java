/*
 * Keeps login credentials in shared preferences as two separately encrypted copies. saveLogin
 * derives an AES key from the PIN, then wraps the IV and ciphertext with a keystore RSA pair it
 * creates on first use. When fingerprint login is enabled and available, saveLogin also calls
 * storeCredential, which creates an authentication-bound RSA-OAEP pair and keeps an OAEP-encrypted
 * copy. decryptCredential reverses the PIN path, authenticateWithFingerprint prepares a decrypting
 * cipher for FingerprintManager, and decryptStoredValue decrypts the fingerprint copy with such a
 * cipher. The clear methods remove preferences and keystore entries so a later save starts over.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps login credentials encrypted with keys from the Android keystore. One RSA pair wraps an
 * AES-encrypted "username@password" string. A second, authentication-bound RSA pair holds a separate
 * copy for fingerprint login.
 */
public final class KeyStoreCrypto {


    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String RSA_KEY_ALGO = KeyProperties.KEY_ALGORITHM_RSA;
    /**
     * PKCS1 padding is for the PIN path only; the fingerprint path uses OAEP, spelled out in
     * encryptForStorage and authenticateWithFingerprint.
     */
    private static final String RSA_PADDING = KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;
    private static final String RSA_ALGO = "RSA/ECB/" + RSA_PADDING;
    private static final String AES_PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static final String AES_ALGO = KeyProperties.KEY_ALGORITHM_AES + "/CBC/" + AES_PADDING;
    /**
     * Sixteen bytes is both the AES-128 key length cut from the SHA-1 digest and the CBC IV
     * length, and decryptCredential relies on that when it splits the unwrapped blob.
     */
    private static final int AES_KEY_SIZE = 16;

    /**
     * Removes the fingerprint flag and the fingerprint copy and deletes the authentication-bound
     * key. It leaves the PIN-protected blob and its RSA pair, and a failed deletion is ignored.
     */
    public static void clearFingerprintKey() {
        PrefsStore.removePref("pt.ku.fe");
        PrefsStore.removePref("o4g78ongyt54t78oynpheujpdt9uyhpj8dru5jpt8hdrnm8y");

        KeyStore keyStore = openKeyStore();

        if (keyStore != null) {
            try { keyStore.deleteEntry(KeyStoreCrypto.KEY_ALIAS_FINGERPRINT); } catch (KeyStoreException ignored) { }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void enableFingerprintLogin() {
        // Only sets the flag; the encrypted copy is written later, when saveLogin sees the flag
        // and calls storeCredential.
        PrefsStore.putBoolean("pt.ku.fe", true);
    }

    private static final String RSA_PUBLIC_KEY_ALIAS = "pt.ku.rkka";
    private static final String KEY_ALIAS_FINGERPRINT = "pt.ku.rkfa";

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintLoginEnabled(Context context, boolean checkAvailable) {
        // With checkAvailable the stored fingerprint copy must also be non-blank. saveLogin passes
        // false here because that copy may not exist yet.
        boolean enabled = PrefsStore.getBooleanPref("pt.ku.fe")
                && (!checkAvailable || StringUtils.isNotBlank(PrefsStore.getStringPref("o4g78ongyt54t78oynpheujpdt9uyhpj8dru5jpt8hdrnm8y")));
        // Side effect: when the device no longer offers fingerprint authentication, all
        // fingerprint state including the flag is cleared, so later calls return false until the
        // flag is set again.
        if (enabled && !isFingerprintAvailable(context)) {
            clearFingerprintKey();
            enabled = false;
        }
        return enabled;
    }

    private static void ensureRsaKeyPair(Context context, KeyStore keyStore) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException {
        // Creates the pair only when the alias is missing, so repeated saves reuse one key pair
        // and earlier blobs stay decryptable.
        if (!keyStore.containsAlias(RSA_PUBLIC_KEY_ALIAS)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate the keystore issues for the pair is valid from now for
            // twenty years.
            end.add(Calendar.YEAR, 20);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(RSA_PUBLIC_KEY_ALIAS)
                    .setSubject(new X500Principal("CN = Example Health"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime()).build();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA_KEY_ALGO, ANDROID_KEYSTORE);
            keyPairGenerator.initialize(spec);
            keyPairGenerator.generateKeyPair();
        }
    }

    /**
     * Undoes both text layers that storeCredential adds, ByteCodec first and then Base64, before
     * the OAEP decryption. The cipher must already be initialized for decryption, like the one
     * authenticateWithFingerprint hands to FingerprintManager. Any failure returns an empty
     * string, not null.
     */
    public static String decryptStoredValue(Cipher cipher) {
        byte[] encryptedValue = ByteCodec.decode(PrefsStore.getStringPref("o4g78ongyt54t78oynpheujpdt9uyhpj8dru5jpt8hdrnm8y"));

        try {
            final byte[] encryptedData = Base64.decode(encryptedValue, Base64.DEFAULT);
            final byte[] decodedData = cipher.doFinal(encryptedData);
            String value = new String(decodedData, "UTF-8");
            return value;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reverses saveLogin: RSA-unwrap the stored blob, split off the IV, then AES-decrypt with a
     * key derived from the same PIN passed to saveLogin. Any failure, including a non-matching
     * PIN, returns null.
     */
    public static String decryptCredential(String pin) {
        // An unreachable keystore is thrown as IllegalStateException outside the try, so unlike a
        // wrong PIN it reaches the caller.
        KeyStore keyStore = openKeyStore();
        if (keyStore == null) {
            throw new IllegalStateException("Keystore not accessible.");
        }
        try {
            // Reads the ByteCodec text that saveLogin wrote for the RSA-wrapped blob.
            byte[] data = ByteCodec.decode(PrefsStore.getStringPref("5tuv54nyt54ytnhh3v79hn54vt"));
            // Retrieve the private key from the AndroidKeyStore provider
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(RSA_PUBLIC_KEY_ALIAS, null);
            // Init cipher in decrypt mode
            Cipher inCipher = Cipher.getInstance(RSA_ALGO);
            inCipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Decrypt data
            byte[] encrypted = inCipher.doFinal(data);

            // The first 16 bytes are the IV, the rest is the AES ciphertext
            byte[] initValues = Arrays.copyOf(encrypted, AES_KEY_SIZE);
            // After the split, encrypted holds only the AES ciphertext; for the 32-byte example in
            // saveLogin that leaves 16 bytes.
            encrypted = Arrays.copyOfRange(encrypted, AES_KEY_SIZE, encrypted.length);

            // Key derivation must match saveLogin step for step: SHA-1 gives 20 bytes and the
            // first 16 become the AES-128 key. A different PIN gives a different key, which
            // typically fails PKCS7 unpadding and lands in the catch.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(pin.getBytes());
            byte[] b = md.digest();

            SecretKeySpec spec = new SecretKeySpec(Arrays.copyOf(b, AES_KEY_SIZE), KeyProperties.KEY_ALGORITHM_AES);
            Cipher c = Cipher.getInstance(AES_ALGO);
            c.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(initValues));
            encrypted = c.doFinal(encrypted);

            // Decodes with the platform default charset, matching the getBytes call in saveLogin.
            return new String(encrypted);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * load(null) opens the Android keystore provider, and any failure returns null. The save and
     * PIN-decrypt paths turn null into IllegalStateException, authenticateWithFingerprint returns
     * null, and the clear methods skip deletion.
     */
    private static KeyStore openKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            return keyStore;

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * All three must hold: a secure lock screen, fingerprint hardware and at least one enrolled
     * fingerprint. A missing system service counts as unavailable.
     */
    public static boolean isFingerprintAvailable(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        return keyguardManager != null && keyguardManager.isKeyguardSecure()
                && fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Removes the flag and both encrypted copies and deletes both key pairs, so the next saveLogin
     * generates a fresh RSA pair.
     */
    public static void clearAllCredentials() {
        PrefsStore.removePref("pt.ku.fe");
        PrefsStore.removePref("5tuv54nyt54ytnhh3v79hn54vt");
        PrefsStore.removePref("o4g78ongyt54t78oynpheujpdt9uyhpj8dru5jpt8hdrnm8y");

        KeyStore keyStore = openKeyStore();

        if (keyStore != null) {
            try {
                keyStore.deleteEntry(KEY_ALIAS_FINGERPRINT);
                keyStore.deleteEntry(RSA_PUBLIC_KEY_ALIAS);
            } catch (KeyStoreException ignored) { }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static byte[] encryptForStorage(KeyStore keyStore, String login) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, KeyStoreException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

        // Uses the public half of the authentication-bound pair; only private-key decryption needs
        // the user to authenticate, not this encryption.
        Certificate publicCertificate = keyStore.getCertificate(KEY_ALIAS_FINGERPRINT);
        Key publicKey = publicCertificate.getPublicKey();

        Cipher inCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");

        // For OAEP, we can choose both a MGF and a digest. OAEPParameterSpec lets us specify both.
        final OAEPParameterSpec oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

        KeyFactory kf = KeyFactory.getInstance(publicKey.getAlgorithm());
        // The public key is rebuilt from its X.509 encoding through KeyFactory. These OAEP
        // parameters, SHA-256 as the main digest and SHA-1 for MGF1, must equal those in
        // authenticateWithFingerprint, or the stored copy cannot be decrypted.
        inCipher.init(Cipher.ENCRYPT_MODE, kf.generatePublic(new X509EncodedKeySpec(publicKey.getEncoded())), oaepSpec);
        byte[] encrypted = inCipher.doFinal(login.getBytes());
        // Returns Base64 text as bytes rather than raw ciphertext, and storeCredential adds a
        // ByteCodec layer on top.
        byte[] b64Token = Base64.encodeToString(encrypted, Base64.DEFAULT).getBytes();
        return b64Token;
    }

    public static void storeCredential(String login) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchProviderException, KeyStoreException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        KeyStore keyStore = openKeyStore();
        if (keyStore == null) {
            throw new IllegalStateException("Keystore not accessible.");
        }
        // The copy is written only when the pair is created here, so if the alias already exists
        // the call stores nothing. After clearFingerprintKey deletes the alias, the next call
        // creates a new pair and stores a fresh copy.
        if (!keyStore.containsAlias(KEY_ALIAS_FINGERPRINT)) {
            // Create a new keypair with AndroidKeyStore as the provider
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                    RSA_KEY_ALGO, ANDROID_KEYSTORE);

            // setUserAuthenticationRequired makes the private key usable only after the user
            // authenticates, which is why decryption goes through FingerprintManager's
            // CryptoObject. The SHA-256 digest and OAEP padding match what both OAEP ciphers in
            // this class request.
            KeyGenParameterSpec params = new KeyGenParameterSpec.Builder(KEY_ALIAS_FINGERPRINT,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setUserAuthenticationRequired(true)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build();

            keyPairGenerator.initialize(params);
            keyPairGenerator.generateKeyPair();

            byte[] b64Token = encryptForStorage(keyStore, login);
            PrefsStore.putString("o4g78ongyt54t78oynpheujpdt9uyhpj8dru5jpt8hdrnm8y", ByteCodec.encode(b64Token));
        }
    }

    /**
     * Encrypts "username@password" with AES keyed by the PIN's SHA-1, prepends the IV, then wraps
     * the result with RSA. For example, "anna@x" is 6 bytes, becomes 16 after PKCS7 padding, and
     * gives 32 bytes with the IV. That must fit into one RSA block. Any exception is swallowed.
     */
    public static void saveLogin(Context context, String pin, String username, String password) {
        // Only an unreachable keystore escapes as an exception; any later failure is swallowed,
        // and a failure before the putString below leaves the earlier stored blob in place.
        KeyStore keyStore = openKeyStore();
        if (keyStore == null) {
            throw new IllegalStateException("Keystore not accessible.");
        }
        // Username and password are joined with '@' into one string, and both encrypted copies
        // hold this value.
        String login = String.format("%s@%s", username, password);
        try {
            // Same derivation as decryptCredential: the first 16 bytes of the PIN's SHA-1 digest
            // become the AES-128 key.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(pin.getBytes());
            byte[] b = md.digest();

            SecretKeySpec spec = new SecretKeySpec(Arrays.copyOf(b, AES_KEY_SIZE), KeyProperties.KEY_ALGORITHM_AES);
            Cipher c = Cipher.getInstance(AES_ALGO);
            // No IV is passed, so the cipher generates a random 16-byte IV on each save; getIV
            // reads it back so it can be stored in front of the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, spec);
            byte[] credentials = c.doFinal(login.getBytes());
            byte[] iv = c.getIV();

            // IV first, then the AES ciphertext
            byte[] merged = new byte[credentials.length + iv.length];
            System.arraycopy(iv, 0, merged, 0, iv.length);
            System.arraycopy(credentials, 0, merged, iv.length, credentials.length);

            // Created lazily after the AES step, so the first save also sets up the RSA pair.
            ensureRsaKeyPair(context, keyStore);

            PublicKey pub = keyStore.getCertificate(RSA_PUBLIC_KEY_ALIAS).getPublicKey();

            Cipher encryptCipher = Cipher.getInstance(RSA_ALGO);
            encryptCipher.init(Cipher.ENCRYPT_MODE, pub);

            byte[] encryptedData = encryptCipher.doFinal(merged);

            PrefsStore.putString("5tuv54nyt54ytnhh3v79hn54vt", ByteCodec.encode(encryptedData));

            // Passes false so a missing fingerprint copy does not stop it being written. This call
            // can also clear all fingerprint state when the device no longer supports it.
            if (isFingerprintLoginEnabled(context, false)) {
                storeCredential(login);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Initializes an OAEP decrypt cipher with the authentication-bound private key and hands it to
     * FingerprintManager. On success the callback's result carries the authenticated cipher, which
     * decryptStoredValue can use. Returns the CancellationSignal that stops the scan, or null when
     * the keystore or fingerprint service is unavailable.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static CancellationSignal authenticateWithFingerprint(Context context, FingerprintManager.AuthenticationCallback callback) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, UnrecoverableKeyException, KeyStoreException, InvalidAlgorithmParameterException {
        KeyStore keyStore = openKeyStore();
        if (keyStore == null) {
            return null;
        }

        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS_FINGERPRINT, null);

        Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // These parameters must equal the ones encryptForStorage encrypts with.
        c.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));

        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager != null) {
            CancellationSignal signal = new CancellationSignal();
            // Flags 0 and a null handler, so callbacks arrive on the main thread's looper.
            manager.authenticate(new FingerprintManager.CryptoObject(c), signal, 0, callback, null);
            return signal;
        }

        return null;
    }
}
