/*
 * Turns an incoming payload string into a JSONObject, decrypting it first when it is an AES-GCM
 * envelope. tryDecodeIncomingJson parses the text, decides whether it is plaintext or an envelope,
 * then checks the config flags and key before calling decryptEnvelope. decryptEnvelope reads key,
 * IV and ciphertext through normalizeBase64, so URL-safe and unpadded Base64 are accepted. Once
 * the text has parsed, strict mode (encryption required) turns each rejection into an exception,
 * while other modes log a warning and return null.
 */
package com.pelnerix.push.utils;

import android.util.Base64;
import android.util.Log;

import com.pelnerix.push.Config;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class PayloadCryptoUtil {

    private static final String TAG = "PayloadCryptoUtil";
    /**
     * With a 128-bit tag, the last 16 bytes of the decoded ciphertext are the authentication tag.
     */
    private static final int GCM_TAG_BITS = 128;

    private PayloadCryptoUtil() {}

    /**
     * Plain JSON comes back unchanged, unless encryption is required: then it throws. Malformed
     * JSON throws in every mode. Outside strict mode, an envelope that cannot be decrypted gives
     * null.
     */
    public static JSONObject tryDecodeIncomingJson(String rawJson, Config config) throws Exception {
        // Blank input gives null even in strict mode.
        if (rawJson == null || rawJson.isBlank()) {
            return null;
        }

        JSONObject envelope = new JSONObject(rawJson);
        if (!isEncryptedEnvelope(envelope)) {
            if (config != null && config.isEncryptionRequired()) {
                throw new IllegalStateException("Plaintext payload received while encryption is required");
            }
            return envelope;
        }

        // A null config counts as neither enabled nor strict.
        boolean encryptionEnabled = (config != null && config.isEncryptionEnabled());
        boolean strictMode = (config != null && config.isEncryptionRequired());

        if (!encryptionEnabled) {
            // In strict mode an unexpected encrypted payload is an error; otherwise it is dropped.
            if (strictMode) {
                throw new IllegalStateException("Encrypted payload received while encryption is disabled");
            }
            Log.w(TAG, "Encrypted payload received while encryption is disabled");
            return null;
        }

        String key = (config != null) ? config.getEncryptionKeyBase64() : null;
        if (key == null || key.trim().isEmpty()) {
            if (strictMode) {
                throw new IllegalStateException("Encryption key is empty");
            }
            Log.w(TAG, "Encrypted payload received but key is empty");
            return null;
        }

        try {
            // This catch covers tag mismatches, bad key sizes, Base64 errors and decrypted bytes
            // that are not valid JSON.
            return decryptEnvelope(envelope, key);
        } catch (Exception ex) {
            if (strictMode) {
                throw ex;
            }
            Log.w(TAG, "Payload decryption failed", ex);
            return null;
        }
    }

    /**
     * All three markers are needed. Otherwise the object is treated as plaintext.
     */
    private static boolean isEncryptedEnvelope(JSONObject json) {
        return json != null
                && json.optBoolean("_enc", false)
                && json.has("iv")
                && json.has("ct");
    }

    private static JSONObject decryptEnvelope(JSONObject envelope, String keyBase64) throws Exception {
        byte[] keyBytes = decodeBase64(keyBase64);
        // Only 16, 24 or 32 bytes are accepted, matching AES-128, AES-192 and AES-256.
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            throw new IllegalArgumentException("Invalid AES key size: " + keyBytes.length);
        }
        byte[] iv = decodeBase64(envelope.optString("iv", ""));
        byte[] ct = decodeBase64(envelope.optString("ct", ""));

        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));

        // doFinal checks the tag before returning any plaintext, so altered ciphertext or a wrong
        // key throws here.
        byte[] plainBytes = cipher.doFinal(ct);
        String plainJson = new String(plainBytes, StandardCharsets.UTF_8);
        return new JSONObject(plainJson);
    }

    private static byte[] decodeBase64(String raw) {
        String normalized = normalizeBase64(raw);
        return Base64.decode(normalized, Base64.DEFAULT);
    }

    /** Converts URL-safe Base64 to the standard alphabet and restores missing padding. */
    private static String normalizeBase64(String raw) {
        if (raw == null) {
            return "";
        }

        String clean = raw.trim().replace('-', '+').replace('_', '/');
        // Restores padding to a multiple of four: a 22-character input gets "==" and a
        // 23-character one gets "=".
        int mod = clean.length() % 4;
        if (mod == 2) {
            clean += "==";
        } else if (mod == 3) {
            clean += "=";
        } else if (mod == 1) {
            clean += "===";
        }
        return clean;
    }
}
