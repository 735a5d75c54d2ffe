package com.cydero.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import device.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private static final byte[] SECRET = "player-token-42".getBytes(StandardCharsets.UTF_8);

    @Test
    public void keystoreEncryptorRoundTripAfterInit() throws Exception {
        assertThrows(IllegalStateException.class, () -> KeyStoreAesGcmEncryptor.encrypt(SECRET));
        assertThrows(IllegalStateException.class, () -> KeyStoreAesGcmEncryptor.decrypt(null));

        // The device provides the keystore; here its stand-in does.
        Security.addProvider(new AndroidKeyStoreProvider());
        KeyStoreAesGcmEncryptor.init(RuntimeEnvironment.getApplication());

        byte[] sealed = KeyStoreAesGcmEncryptor.encrypt(SECRET);
        assertEquals(12 + SECRET.length + 16, sealed.length);
        assertFalse(Arrays.equals(sealed, KeyStoreAesGcmEncryptor.encrypt(SECRET)));
        assertArrayEquals(SECRET, KeyStoreAesGcmEncryptor.decrypt(sealed));

        assertNull(KeyStoreAesGcmEncryptor.decrypt(Arrays.copyOf(sealed, 12)));
        assertNull(KeyStoreAesGcmEncryptor.encrypt(null));
        sealed[sealed.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> KeyStoreAesGcmEncryptor.decrypt(sealed));
    }

    @Test
    public void legacyEncryptorKeepsItsKeyInPreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] sealed = LegacyAesGcmEncryptor.encrypt(context, SECRET);
        String storedKey = context.getSharedPreferences("solrolor_legacy_crypto_prefs", Context.MODE_PRIVATE)
                .getString("legacy_aes_key", null);
        assertEquals(44, storedKey.length());
        assertArrayEquals(SECRET, LegacyAesGcmEncryptor.decrypt(context, sealed));
        assertArrayEquals(SECRET, LegacyAesGcmEncryptor.decrypt(context, LegacyAesGcmEncryptor.encrypt(context, SECRET)));
        sealed[20] ^= 1;
        assertThrows(AEADBadTagException.class, () -> LegacyAesGcmEncryptor.decrypt(context, sealed));
    }
}
