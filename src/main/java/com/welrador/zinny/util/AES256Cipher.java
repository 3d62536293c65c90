/*
 * Encrypts a UTF-8 text with AES in CBC mode under a 32-byte key and returns the ciphertext as one
 * line of Base64, or null on any failure.
 */
package com.welrador.zinny.util;

import android.util.Base64;

import com.welrador.zinny.NZLog;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5 padding, the key's first 16 bytes as IV) of a text, as Base64.
 */
public final class AES256Cipher {

    private static final String TAG = "AES256Cipher";

    private AES256Cipher() {
    }

    /** Null when the text cannot be encoded, such as with a key that is not 32 bytes long. */
    public static String encodeString(String key, String text) {
        try {
            byte[] keyBytes = key.getBytes("UTF-8");
            // The length counts UTF-8 bytes, so a 32-character key that has non-ASCII letters is
            // rejected.
            if (keyBytes.length != 32) {
                NZLog.w(TAG, "key is not 32 bytes long");
                return null;
            }
            byte[] iv = new byte[16];
            System.arraycopy(keyBytes, 0, iv, 0, iv.length);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            // PKCS5 always adds padding: a 16-byte text becomes 32 cipher bytes, which NO_WRAP
            // writes as 44 Base64 characters with no line breaks.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // A null key or text throws NullPointerException above and also ends here with null.
            NZLog.e(TAG, e.toString(), e);
            return null;
        }
    }
}
