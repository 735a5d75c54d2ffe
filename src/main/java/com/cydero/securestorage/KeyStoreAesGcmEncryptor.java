/*
 * Encrypts and decrypts byte arrays with AES-GCM, using a 256-bit key that the Android Keystore
 * generates and holds. init(Context) records an alias derived from the package name and then loads
 * or creates the key. Every public call first checks that the alias is set and throws
 * IllegalStateException if it is not. The key is fetched once under a shared lock and cached in a
 * static field for all later calls. Encrypt output is the 12-byte IV followed by ciphertext and
 * tag, and decrypt splits that same layout back apart.
 */
package com.cydero.securestorage;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// AES/GCM encryption with a key held in the Android Keystore under a package-namespaced alias.
// init(Context) must be called before any encrypt/decrypt call.
public class KeyStoreAesGcmEncryptor {

    /**
     * GCM appends this 128-bit tag to the ciphertext, so each encrypted result is 16 bytes longer
     * than the IV plus plaintext.
     */
    private static final int GCM_TAG_LENGTH_BITS = 128;
    private static final int KEY_SIZE_BITS = 256;
    /**
     * Decrypt reads exactly this many leading bytes as the IV, and encrypt throws if the cipher
     * chose any other length, so the stored layout stays fixed.
     */
    private static final int IV_LENGTH_BYTES = 12;

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS_PREFIX = "solrolor_secure_storage_key_";

    /**
     * Guards both the one-time alias setup in init and the key lookup and caching in
     * getOrCreateKey.
     */
    private static final Object lock = new Object();

    // Keystore alias built from the package name. Must be set via init(Context) before any encrypt/decrypt call.
    private static String keyAlias;

    // Cached key loaded from the Android Keystore.
    private static SecretKey cachedKey;

    // Application context captured in init(Context).
    private static Context appContext;

    /**
     * The init check runs before the null check, so a call before init throws even for null input,
     * while after init a null input returns null.
     */
    public static byte[] decrypt(byte[] in) throws Exception {
        ensureAliasInitialized();
        if (in == null) {
            return null;
        }
        return decryptKeystore(in);
    }

    private static byte[] decryptKeystore(byte[] in) throws Exception {
        // Input must hold the 12-byte IV plus at least one more byte, and 12 bytes or fewer
        // returns null instead of throwing; a 28-byte input (12 IV + 16 tag) passes and decrypts
        // to an empty array.
        boolean validInput = in != null && in .length > IV_LENGTH_BYTES;
        if (!validInput) {
            return null;
        }

        SecretKey key = getOrCreateKey();
        ByteBuffer byteBuffer = ByteBuffer.wrap(in);

        byte[] iv = new byte[IV_LENGTH_BYTES];
        // Each get advances the buffer position, so the ciphertext read starts right after the IV.
        byteBuffer.get(iv);

        byte[] ciphertext = new byte[byteBuffer.remaining()];
        byteBuffer.get(ciphertext);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
        // doFinal checks the GCM tag, so a changed byte, a truncated tag or a different key throws
        // AEADBadTagException instead of returning data.
        return cipher.doFinal(ciphertext);
    }

    public static byte[] encrypt(byte[] in) throws Exception {
        ensureAliasInitialized();
        if (in == null) {
            return null;
        }

        return encryptKeystore(in);
    }

    private static byte[] encryptKeystore(byte[] in) throws Exception {
        ensureAliasInitialized();

        if (in == null) {
            return null;
        }

        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption; the Keystore cipher
        // picks a fresh IV, which getIV reads back.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(in);

        if (iv.length != IV_LENGTH_BYTES) {
            throw new IllegalStateException("Unexpected IV length: " + iv.length);
        }

        // For example, 5 plaintext bytes give 21 bytes of ciphertext and tag, so the buffer holds
        // 12 + 21 = 33 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + encrypted.length);
        byteBuffer.put(iv);
        byteBuffer.put(encrypted);
        // The buffer was allocated to the exact total length, so its backing array is the whole
        // result.
        return byteBuffer.array();
    }

    private static void ensureAliasInitialized() {
        if (keyAlias == null) {
            throw new IllegalStateException(
                "KeyStoreAesGcmEncryptor not initialized. Call init(Context) once from Unity before using encrypt/decrypt."
            );
        }
    }

    /**
     * On the first call this opens the key store, generates the key only if the alias is absent,
     * then reads and caches it; later calls return the cache without touching the store.
     */
    private static SecretKey getOrCreateKey() throws Exception {
        synchronized(lock) {
            ensureAliasInitialized();
            if (cachedKey == null) {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                keyStore.load(null);

                if (!keyStore.containsAlias(keyAlias)) {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                    keyGenerator.init(
                        new KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                        )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(KEY_SIZE_BITS)
                            .setRandomizedEncryptionRequired(true)
                            .build()
                    );
                    keyGenerator.generateKey();
                }

                // Keystore keys carry no password, so null is passed.
                cachedKey = (SecretKey) keyStore.getKey(keyAlias, null);
            }
            return cachedKey;
        }
    }

    /**
     * Initializes the encryptor with the Android application context. Must be called once
     * before any encrypt/decrypt call. Safe to call multiple times.
     *
     * @param context Any context; the application context will be retained internally.
     */
    public static void init(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        synchronized (lock) {
            // Only the first init sets the alias and context; later calls with another context
            // keep those first values.
            if (keyAlias == null) {
                appContext = context.getApplicationContext();
                // The alias depends only on the package name, so the same key is found again on
                // later app runs.
                keyAlias = KEY_ALIAS_PREFIX + context.getPackageName();
            }
        }
        // Creates or loads the key right away so that failures surface here.
        getOrCreateKey();
    }
}
