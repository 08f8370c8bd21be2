/*
 * Produces random strings, HMAC-SHA256 request signatures and AES-GCM ciphertext from the one key
 * and one shared SecureRandom. sign flattens the parameters into a sorted query-style string
 * before hashing, so map order never changes the result. encrypt derives its AES key by hashing
 * the key and prepends a fresh IV. Both rethrow a missing algorithm as IllegalStateException.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing and the H5 bridge's encrypt; the server checks both with the same key.
 */
public final class SignUtils {
    public static final String SIGN_KEY = "galsatro-dev-sign-key";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private SignUtils() {
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits; length 0 gives ""
            // and a negative length fails in the StringBuilder constructor.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * HMAC-SHA256 (hex) of "k1=v1&k2=v2..." over the keys in ascending order. The "sign" key itself
     * and null values (which the JSON body leaves out) are not signed.
     */
    public static String sign(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts keys in natural String order, so {b=2, a=1} signs as
        // "a=1&b=2"; a null key throws here.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Values enter exactly as toString gives them, with no escaping of & or =.
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte give a 64-character signature.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-256-GCM under SHA-256(SIGN_KEY): Base64 of a random 12-byte IV, the ciphertext and the tag.
     */
    public static String encrypt(String text) {
        try {
            // The SHA-256 digest is exactly 32 bytes, the key length AES-256 needs.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(SIGN_KEY.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // String.valueOf turns null into "null" instead of failing; doFinal appends the
            // 16-byte tag to the ciphertext.
            byte[] sealed = cipher.doFinal(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
