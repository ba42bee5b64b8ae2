/*
 * Checks that purchase data carries a valid RSA signature under a given public key. getDeviceId
 * returns the session id from ServiceLocator and decryptWithDeviceKey returns its argument
 * unchanged. verifyPurchase is the only decision point and refuses on failure: empty input, or any
 * exception during key parsing, Base64 decoding or verification, yields false.
 */
package com.ixlevia.photostudio.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Purchase signature checks. A purchase counts only when its signed JSON verifies against the
 * store's public key (SHA1withRSA); anything that cannot be verified is refused.
 */
public class BillingSecurity {

    /**
     * The store's public key (Base64 X.509), as the session's Labeled component supplies it.
     */
    public static String getDeviceId() {
        return ServiceLocator.getSessionId();
    }

    /**
     * The text stays hidden: this build has no device key and no decoder for it, so it comes back
     * as given. A public key built from it does not parse, and verifyPurchase then refuses every
     * purchase.
     */
    public static String decryptWithDeviceKey(String hex) {
        return hex;
    }

    /**
     * True only when signature is a valid signature of signedData under base64PublicKey.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty covers both null and "", so neither reaches the decoders.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }

        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // X509EncodedKeySpec expects a DER SubjectPublicKeyInfo; any other bytes throw here
            // and land in the catch.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the data exactly as received, so any
            // reformatting of signedData makes verification fail.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Only the exception text is logged, not the key, data or signature.
            Logger.log("verifyPurchase", e.toString());
            return false;
        }
    }
}
