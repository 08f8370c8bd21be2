/*
 * Declares the boundary for end-to-end channel decryption: createSession builds a Session, which
 * exposes a client ephemeral public key and a nonce and decrypts a ciphertext given its IV, tag,
 * request ID and timestamp bucket.
 */
package com.galsatro.app.coreapi;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

/**
 * End-to-End channel encryption core-api boundary.
 */
public interface ChannelCryptoEngine {
    interface Session {
        String getClientEphemeralPubkey();
        String getNonce();
        /**
         * Failures surface as GeneralSecurityException, not as a null result.
         */
        String decrypt(String ciphertext, String iv, String tag, String requestID,
                       String timestampBucket) throws GeneralSecurityException;
    }

    Session createSession() throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException;
}
