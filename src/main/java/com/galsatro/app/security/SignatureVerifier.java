/*
 * Checks that the running app has a built-in package name and a matching pair of
 * signing-certificate fingerprints. The expected values are stored as byte arrays masked with a
 * one-byte XOR key and unmasked on each call. Runtime fingerprints come from the first signing
 * certificate that PackageManager reports, formatted as uppercase, colon-separated hex SHA-256 and
 * SHA-1 digests. verify combines the package check, an optional check of the native library
 * location through NativeVerifier, and the fingerprint comparison, and returns false on any
 * exception.
 */
package com.galsatro.app.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import unnamed.AppLog;

public final class SignatureVerifier {

    private static final String TAG = "SignatureVerifier";

    private SignatureVerifier() {
    }

    private static final int OBF_KEY = 0x5A;
    /**
     * The SHA-256 and SHA-1 arrays are paired by index: verify accepts the second SHA-1 only
     * together with the second SHA-256.
     */
    private static final byte[] OBF_SHA256_1 = {104, 25, 96, 24, 98, 96, 98, 111, 96, 98, 106, 96, 109, 25, 96, 106, 25, 96, 109, 30, 96, 25, 28, 96, 31, 31, 96, 105, 28, 96, 109, 25, 96, 107, 109, 96, 99, 111, 96, 111, 27, 96, 24, 24, 96, 109, 27, 96, 99, 105, 96, 28, 98, 96, 104, 28, 96, 107, 109, 96, 25, 98, 96, 104, 110, 96, 107, 30, 96, 104, 106, 96, 108, 107, 96, 109, 27, 96, 28, 111, 96, 31, 109, 96, 110, 30, 96, 108, 105, 96, 99, 111, 96, 104, 109};
    private static final byte[] OBF_SHA1_1 = {27, 104, 96, 30, 107, 96, 24, 30, 96, 31, 99, 96, 99, 27, 96, 31, 110, 96, 106, 109, 96, 107, 30, 96, 28, 110, 96, 105, 27, 96, 30, 28, 96, 25, 105, 96, 108, 106, 96, 109, 111, 96, 111, 107, 96, 106, 27, 96, 106, 110, 96, 28, 30, 96, 98, 28, 96, 25, 30};
    private static final byte[] OBF_SHA256_2 = {99, 28, 96, 31, 28, 96, 98, 99, 96, 30, 111, 96, 104, 104, 96, 28, 107, 96, 106, 104, 96, 25, 25, 96, 108, 25, 96, 108, 24, 96, 104, 104, 96, 98, 107, 96, 106, 106, 96, 111, 108, 96, 25, 98, 96, 98, 111, 96, 99, 98, 96, 105, 108, 96, 30, 109, 96, 106, 108, 96, 108, 104, 96, 98, 99, 96, 110, 27, 96, 107, 24, 96, 27, 107, 96, 28, 104, 96, 98, 24, 96, 98, 27, 96, 104, 99, 96, 111, 28, 96, 104, 111, 96, 110, 27};
    private static final byte[] OBF_SHA1_2 = {107, 108, 96, 109, 104, 96, 106, 107, 96, 105, 25, 96, 27, 28, 96, 30, 110, 96, 108, 27, 96, 30, 111, 96, 30, 31, 96, 106, 109, 96, 109, 104, 96, 107, 108, 96, 28, 110, 96, 110, 104, 96, 107, 111, 96, 105, 28, 96, 106, 27, 96, 104, 24, 96, 24, 31, 96, 31, 108};
    private static final byte[] OBF_PKG = {57, 53, 55, 116, 42, 42, 45, 51, 60, 51, 116, 59, 42, 42};


    /**
     * Each byte is widened to 0..255 and XORed with the key, giving one char per byte, so the
     * string has exactly as many chars as the array has bytes.
     */
    private static String decode(byte[] o) {
        char[] c = new char[o.length];
        for (int i = 0; i < o.length; i++) c[i] = (char) ((o[i] & 0xFF) ^ OBF_KEY);
        return new String(c);
    }

    public static String expectedPkg() {
        return decode(OBF_PKG);
    }

    public static String expectedSha1() {
        return decode(OBF_SHA1_1);
    }

    private static String[] expectedSha1List() {
        return new String[]{decode(OBF_SHA1_1), decode(OBF_SHA1_2)};
    }

    public static String expectedSha256() {
        return decode(OBF_SHA256_1);
    }

    /**
     * The order must match expectedSha1List, because verify compares both lists at the same index.
     */
    private static String[] expectedSha256List() {
        return new String[]{decode(OBF_SHA256_1), decode(OBF_SHA256_2)};
    }

    /**
     * Reparses the DER bytes as an X.509 certificate and hashes its encoding. For example, digest
     * bytes 0x0A, 0xFF become "0A:FF", and a SHA-256 digest yields 32 pairs in 95 characters.
     */
    private static String fingerprint(byte[] der, String alg) throws NoSuchAlgorithmException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));

        MessageDigest md = MessageDigest.getInstance(alg);
        byte[] digest = md.digest(cert.getEncoded());

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            sb.append(String.format(Locale.US, "%02X", digest[i]));
            if (i < digest.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    /**
     * Returns {sha256, sha1} for index 0 of the signer array, or null when there is no package
     * manager or no signer is found. NameNotFoundException and the digest or certificate
     * exceptions propagate to the caller.
     */
    public static String[] getRuntimeFingerprints(Context context)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, CertificateException {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            AppLog.log("PackageManager null");
            return null;
        }

        Signature sig;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES
            );
            if (pi.signingInfo != null) {
                Signature[] signers;
                // With multiple signers, the APK content signers are used; otherwise index 0 of
                // the signing certificate history is taken.
                if (pi.signingInfo.hasMultipleSigners()) {
                    signers = pi.signingInfo.getApkContentsSigners();
                } else {
                    signers = pi.signingInfo.getSigningCertificateHistory();
                }

                if (signers != null && signers.length > 0) {
                    sig = signers[0];
                    return new String[]{
                            fingerprint(sig.toByteArray(), "SHA-256"),
                            fingerprint(sig.toByteArray(), "SHA-1")};

                }
            }
        } else {
            // Before API 28, only the deprecated GET_SIGNATURES data is available.
            @SuppressWarnings("deprecation")
            PackageInfo pi = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES
            );
            if (pi.signatures != null && pi.signatures.length > 0) {
                sig = pi.signatures[0];
                return new String[]{
                        fingerprint(sig.toByteArray(), "SHA-256"),
                        fingerprint(sig.toByteArray(), "SHA-1")};

            }
        }
        AppLog.log("No signatures found");
        return null;
    }
    public static boolean verify(Context context, boolean actualFileDir) {
        try {
            if (!expectedPkg().equals(context.getPackageName())) return false;

            if (actualFileDir && !NativeVerifier.isStrictlyBoundToApp(context)) {
                return false;
            }

            String[] getRuntimeFingerprints = getRuntimeFingerprints(context);
            String[] expSha256 = expectedSha256List();
            String[] expSha1 = expectedSha1List();

            String actualSha256 = getRuntimeFingerprints[0];
            String actualSha1 = getRuntimeFingerprints[1];

            for (int i = 0; i < expSha256.length; i++) {
                if (expSha256[i].equals(actualSha256) && expSha1[i].equals(actualSha1)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Enables the native library location check by default.
     */
    public static boolean verify(Context context) {
        return verify(context, true);
    }
}
