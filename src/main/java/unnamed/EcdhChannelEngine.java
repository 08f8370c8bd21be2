/*
 * Decrypts messages on a channel keyed by ephemeral ECDH over the P-256 curve (secp256r1).
 * createSession must come first: it makes a fresh key pair and a random 16-byte nonce and exposes
 * both as unpadded base64url strings for the peer. The session's decrypt then takes the server's
 * ephemeral public key and agrees a shared secret with the stored private key. It stretches that
 * secret with HKDF-SHA256, using the nonce as salt and PROTOCOL_LABEL as info, into a 32-byte AES
 * key and opens the AES-GCM ciphertext against the supplied additional data.
 */
package unnamed;

import android.util.Base64;

import com.galsatro.app.coreapi.ChannelCryptoEngine;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EcdhChannelEngine implements ChannelCryptoEngine {
    /**
     * Fed to HKDF as the info input, so the derived key depends on these bytes; both ends must use
     * the same label or the GCM tag check fails.
     */
    public static final byte[] PROTOCOL_LABEL = "PXWiFi.ChannelSecure.v1".getBytes(StandardCharsets.UTF_8);

    public static final class EcdhSession implements Session {
        public final KeyPair keyPair;
        public final String nonce;
        public final String clientEphemeralPubkey;

        public EcdhSession(KeyPair keyPair, String nonce, String clientEphemeralPubkey) {
            this.keyPair = keyPair;
            this.nonce = nonce;
            this.clientEphemeralPubkey = clientEphemeralPubkey;
        }

        @Override
        public String getClientEphemeralPubkey() {
            return clientEphemeralPubkey;
        }

        @Override
        public String getNonce() {
            return nonce;
        }

        @Override
        public String decrypt(String serverEphemeralPubkey, String iv, String tag, String ciphertext, String aad) throws GeneralSecurityException {
            byte[] serverPublic = toBytes(serverEphemeralPubkey);
            byte[] ivBytes = toBytes(iv);
            byte[] tagBytes = toBytes(tag);
            byte[] cipherBytes = toBytes(ciphertext);
            // The server key must be a 65-byte uncompressed point (0x04, then X and Y); the IV
            // must be 12 bytes and the tag 16 bytes, which matches the 128-bit tag length given to
            // GCM below. An empty ciphertext is accepted.
            if (serverPublic == null || serverPublic.length != 65 || serverPublic[0] != 0x04) {
                throw new GeneralSecurityException("Invalid server public key");
            }
            if (ivBytes == null || ivBytes.length != 12) {
                throw new GeneralSecurityException("Invalid iv");
            }
            if (tagBytes == null || tagBytes.length != 16) {
                throw new GeneralSecurityException("Invalid tag");
            }
            if (cipherBytes == null) {
                throw new GeneralSecurityException("Invalid ciphertext");
            }

            ECPublicKey ownPublic = (ECPublicKey) keyPair.getPublic();
            ECParameterSpec params = ownPublic.getParams();
            // Rebuilds the server point from bytes 1 to 32 and 33 to 64 as unsigned coordinates,
            // placed on the same curve parameters as the session's own key.
            ECPoint point = new ECPoint(
                    new BigInteger(1, Arrays.copyOfRange(serverPublic, 1, 33)),
                    new BigInteger(1, Arrays.copyOfRange(serverPublic, 33, 65))
            );
            ECPublicKeySpec serverSpec = new ECPublicKeySpec(point, params);
            PublicKey serverKey = KeyFactory.getInstance("EC").generatePublic(serverSpec);

            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(serverKey, true);
            byte[] sharedSecret = agreement.generateSecret();
            // The salt is the nonce sent in the handshake; the 22-character nonce from
            // createSession decodes back to its original 16 bytes.
            byte[] salt = toBytes(nonce);
            byte[] aesKey = deriveKey(sharedSecret, salt, getProtocolLabel(), 32);
            // GCM expects the tag appended to the ciphertext
            byte[] combined = new byte[cipherBytes.length + tagBytes.length];
            System.arraycopy(cipherBytes, 0, combined, 0, cipherBytes.length);
            System.arraycopy(tagBytes, 0, combined, cipherBytes.length, tagBytes.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), spec);
            // The additional data must match what the sender authenticated byte for byte,
            // otherwise doFinal throws an AEADBadTagException.
            cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
            byte[] plain = cipher.doFinal(combined);
            return new String(plain, StandardCharsets.UTF_8);
        }
    }

    @Override
    public EcdhSession createSession() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();
        // Because padding is dropped, the 16-byte nonce encodes to 22 characters and the 65-byte
        // public key to 87.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String encodedNonce = encodeBase64Url(nonce);
        String pubkey = encodeBase64Url(encodePublicKey((ECPublicKey) keyPair.getPublic()));
        return new EcdhSession(keyPair, encodedNonce, pubkey);
    }

    public static String encodeBase64Url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Accepts both the url-safe and the standard alphabet by mapping - and _ to + and /, then
     * restores padding from the length. For example, "AQ" (length 2) becomes "AQ==" and decodes to
     * one byte. A length leaving remainder 1 can never be valid base64, so it logs and returns
     * null; a null input also returns null.
     */
    public static byte[] decodeBase64Url(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().replace('-', '+').replace('_', '/');
        int remainder = normalized.length() % 4;
        if (remainder == 2) {
            normalized += "==";
        } else if (remainder == 3) {
            normalized += "=";
        } else if (remainder == 1) {
            AppLog.warn("Invalid base64url length");
            return null;
        }
        return Base64.decode(normalized, Base64.NO_WRAP);
    }

    /**
     * decrypt decodes every input through here, and a null result ends in its
     * GeneralSecurityException checks.
     */
    public static byte[] toBytes(String value) {
        return decodeBase64Url(value);
    }

    // Uncompressed point encoding: 0x04 || X || Y
    public static byte[] encodePublicKey(ECPublicKey publicKey) {
        // Each coordinate is forced to exactly 32 bytes, so the result is always 65 bytes, the
        // same length decrypt demands of the peer's key.
        byte[] x = toFixedLength(publicKey.getW().getAffineX(), 32);
        byte[] y = toFixedLength(publicKey.getW().getAffineY(), 32);
        byte[] result = new byte[65];
        result[0] = 0x04;
        System.arraycopy(x, 0, result, 1, 32);
        System.arraycopy(y, 0, result, 33, 32);
        return result;
    }

    /**
     * BigInteger.toByteArray gives a minimal two's-complement form. A coordinate with its top bit
     * set comes back as 33 bytes led by 0x00, which is stripped. A small one, say 31 bytes, is
     * left-padded with zeros to 32. Longer arrays keep only their low-order size bytes.
     */
    public static byte[] toFixedLength(BigInteger value, int size) {
        byte[] bytes = value.toByteArray();
        if (bytes.length == size) {
            return bytes;
        }
        if (bytes.length == size + 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        byte[] fixed = new byte[size];
        if (bytes.length > size) {
            System.arraycopy(bytes, bytes.length - size, fixed, 0, size);
        } else {
            System.arraycopy(bytes, 0, fixed, size - bytes.length, bytes.length);
        }
        return fixed;
    }

    public static byte[] deriveKey(byte[] ikm, byte[] salt, byte[] info, int length) throws InvalidKeyException,
            NoSuchAlgorithmException {
        return hkdfSha256(ikm, salt, info, length);
    }

    // HKDF with HMAC-SHA256: extract a pseudorandom key, then expand it to the requested length
    public static byte[] hkdfSha256(byte[] ikm, byte[] salt, byte[] info, int length) throws InvalidKeyException,
            NoSuchAlgorithmException {
        // A missing salt is replaced by a 32-byte array, the HMAC-SHA256 output length, and a null
        // info is treated as empty.
        if (salt == null || salt.length == 0) {
            salt = new byte[32];
        }
        if (info == null) {
            info = new byte[0];
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // prk is HMAC(salt, ikm).
        byte[] prk = mac.doFinal(ikm);

        byte[] result = new byte[length];
        byte[] previous = new byte[0];
        int offset = 0;
        int counter = 1;
        // Block n is HMAC(prk, previous block || info || n), with n written as one byte starting
        // at 1. For length 32 one block suffices; for 40, bytes 0 to 31 come from block 1 and the
        // last 8 from block 2. A length of 0 returns an empty array.
        while (offset < length) {
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(previous);
            mac.update(info);
            mac.update((byte) counter);
            previous = mac.doFinal();
            int copyLen = Math.min(previous.length, length - offset);
            System.arraycopy(previous, 0, result, offset, copyLen);
            offset += copyLen;
            counter++;
        }
        return result;
    }

    public static byte[] getProtocolLabel() {
        return PROTOCOL_LABEL;
    }
}
