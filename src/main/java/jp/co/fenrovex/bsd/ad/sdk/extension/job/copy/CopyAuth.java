/*
 * Computes a SHA-256 digest of a byte array in Java and declares native helpers for password
 * hashing, auth codes and method response values.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.job.copy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CopyAuth {
    public static byte[] hash(byte[] data) {
        byte[] digest = null;

        try {
            digest = MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Callers get null instead of an exception when SHA-256 is unavailable.
            digest = null;
        }

        return digest;
    }

    public static native String hashPassword(String password);
    public static native String getAuthCode(String user);
    public static native String getResponseValue(String method, String password);
    public static native String getResponseValueForNoPassword(String method);
}
