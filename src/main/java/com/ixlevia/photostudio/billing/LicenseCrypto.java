/*
 * Seals short strings so they read back only with the same device, app and name. deviceKey hashes
 * ANDROID_ID plus the package name with SHA-256 and keeps 16 bytes as an AES-128 key;
 * encryptForDevice writes a random 12-byte IV followed by the GCM ciphertext and tag,
 * Base64-encoded, and decryptForDevice splits that layout apart again. Both sides feed the name as
 * associated data, so the read must pass the same name as the write. Neither method throws:
 * encryption returns null on failure, decryption returns an empty string.
 */
package com.ixlevia.photostudio.billing;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a pack's stored lock state for this device only (AES-GCM, key from the device's
 * ANDROID_ID and the app's package). The pack name is bound in as associated data, so a value
 * copied to another pack's row, or to another device, does not decrypt.
 */
public class LicenseCrypto {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Both methods rely on this length to find where the ciphertext starts.
     */
    private static final int IV_LENGTH = 12;

    private static SecretKeySpec deviceKey(Context context) throws Exception {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID gives an empty prefix instead of failing, so the key then depends on
        // the package name alone.
        String seed = (deviceId != null ? deviceId : "") + ":" + context.getPackageName();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8));
        // Keeps the first 16 of the 32 digest bytes, giving an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * Returns the value encrypted for this device and name, Base64 encoded, or null when it cannot
     * be encrypted.
     */
    public static String encryptForDevice(Context context, String value, String name) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // GCM needs a distinct IV for every encryption under one key, so a fresh one is drawn
            // on each call; encrypting the same value twice therefore gives different output.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag, which doFinal appends to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, deviceKey(context), new GCMParameterSpec(128, iv));
            // String.valueOf turns a null name into "null"; decryptForDevice does the same, so
            // null names still round-trip.
            cipher.updateAAD(String.valueOf(name).getBytes(UTF8));
            // A null value throws here, and the method then returns null.
            byte[] sealed = cipher.doFinal(value.getBytes(UTF8));

            // Layout is IV, then ciphertext, then the 16-byte tag: a 3-character ASCII value gives
            // 12 + 3 + 16 = 31 bytes before Base64.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the stored value, or "" for anything that was not encrypted for this device and name
     * (null, damaged, copied), so such a value never reads as "unlocked".
     */
    public static String decryptForDevice(Context context, String encrypted, String name) {
        if (encrypted == null) {
            return "";
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // Rules out input too short to hold anything after the IV; longer but still malformed
            // input is rejected by the tag check.
            if (in.length <= IV_LENGTH) {
                return "";
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken from the first 12 bytes of the stored value itself.
            cipher.init(Cipher.DECRYPT_MODE, deviceKey(context), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            cipher.updateAAD(String.valueOf(name).getBytes(UTF8));
            // doFinal checks the tag before it returns any plaintext; a different device key, a
            // different name or a single altered byte makes it throw, and the catch returns "".
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, UTF8);
        } catch (Exception e) {
            return "";
        }
    }
}
