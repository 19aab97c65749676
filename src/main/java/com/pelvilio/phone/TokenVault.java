/*
 * Seals a token string with an AES-256-GCM key held in the Android keystore under a fixed alias,
 * and opens it again. key() returns the stored key or creates it on first use, so seal and open
 * always share one key until dropKey deletes it. A sealed value is the prefix, the Base64 IV, a
 * colon, then the Base64 ciphertext with its tag.
 */
package com.pelvilio.phone;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Holds the link token sealed with an AES-GCM key kept in this device's
 * Android keystore, so the stored value is worth nothing without that key.
 */
final class TokenVault {

    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Changing the alias makes key() create a new key, so values sealed earlier can no longer be
     * opened.
     */
    private static final String ALIAS = "aug_link_token_v1";
    private static final String PREFIX = "v1:";
    private static final int TAG_BITS = 128;

    private TokenVault() {}

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        // The keystore must be loaded before lookup; a missing entry returns null and falls
        // through to key generation.
        KeyStore.Entry existing = ks.getEntry(ALIAS, null);
        if (existing instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // Randomized encryption makes the keystore pick the IV, so seal passes none and reads it
        // back from the cipher.
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return kg.generateKey();
    }

    static String seal(String plainToken) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] ct = cipher.doFinal(plainToken.getBytes(StandardCharsets.UTF_8));
        // Standard Base64 has no colon, so the first colon always marks the end of the IV.
        return PREFIX
                + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
    }

    /** Throws when the stored value cannot be read. */
    static String open(String stored) throws Exception {
        if (stored == null || !stored.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not sealed");
        }
        String rest = stored.substring(PREFIX.length());
        int sep = rest.indexOf(':');
        // A value with the prefix but no colon cannot be split into IV and ciphertext.
        if (sep < 0) throw new IllegalArgumentException("bad sealed value");
        byte[] iv = Base64.decode(rest.substring(0, sep), Base64.NO_WRAP);
        byte[] ct = Base64.decode(rest.substring(sep + 1), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        // doFinal throws when the value was altered or was sealed under a different key.
        return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
    }

    /** Deletes the keystore key, if there is one, without touching the
     *  token store. Anything sealed under it can no longer be opened. */
    static void dropKey() {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            // Any keystore error is swallowed, so dropping is best effort.
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }
}
