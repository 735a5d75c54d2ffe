/*
 * Encrypts and decrypts byte arrays with AES-GCM, using a 256-bit random key stored as Base64 in
 * the context's private shared preferences and created on first use. Each encrypt draws a random
 * 12-byte IV and returns the IV followed by ciphertext and 128-bit tag. Decrypt splits that layout
 * apart and uses the same stored key. No key is cached in the class, so every call reads it from
 * preferences again.
 */
package com.cydero.securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES/GCM encryption with a random app key kept in private shared preferences.
class LegacyAesGcmEncryptor {

    private static final String PREFS = "solrolor_legacy_crypto_prefs";
    private static final String KEY_NAME = "legacy_aes_key";

    private static final int KEY_SIZE_BITS = 256;
    private static final int KEY_SIZE_BYTES = KEY_SIZE_BITS / 8;
    private static final int GCM_TAG_LENGTH_BITS = 128;
    private static final int IV_LENGTH_BYTES = 12;

    public LegacyAesGcmEncryptor() {}

    public static byte[] decrypt(Context context, byte[] in) throws Exception {
        // No input check is made: a null input throws NullPointerException here, and fewer than 12
        // bytes throws BufferUnderflowException when the IV is read.
        ByteBuffer byteBuffer = ByteBuffer.wrap(in);

        byte[] iv = new byte[IV_LENGTH_BYTES];
        byteBuffer.get(iv);

        byte[] cipherText = new byte[byteBuffer.remaining()];
        byteBuffer.get(cipherText);

        SecretKey key = getOrCreateAppKey(context);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
        // doFinal checks the tag, so altered data or a key that differs from the one used to
        // encrypt makes it throw instead of returning bytes.
        return cipher.doFinal(cipherText);
    }

    public static byte[] encrypt(Context context, byte[] in) throws Exception {
        SecretKey key = getOrCreateAppKey(context);

        byte[] iv = new byte[IV_LENGTH_BYTES];
        // Each call gets a fresh random IV, because GCM must never reuse an IV with the same key.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));

        byte[] encrypted = cipher.doFinal(in);

        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + encrypted.length);
        byteBuffer.put(iv);
        byteBuffer.put(encrypted);
        return byteBuffer.array();
    }

    /**
     * Once the first call stores a key, later calls read and rebuild that same key from its Base64
     * text.
     */
    private static SecretKey getOrCreateAppKey(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String encoded = sharedPreferences.getString(KEY_NAME, null);

        if (encoded != null) {
            // DEFAULT decoding accepts the NO_WRAP text written below.
            byte[] raw = Base64.decode(encoded, Base64.DEFAULT);
            return new SecretKeySpec(raw, "AES");
        }

        byte[] raw = new byte[KEY_SIZE_BYTES];
        new SecureRandom().nextBytes(raw);

        sharedPreferences
            .edit()
            .putString(KEY_NAME, Base64.encodeToString(raw, Base64.NO_WRAP))
            .apply();

        return new SecretKeySpec(raw, "AES");
    }
}
