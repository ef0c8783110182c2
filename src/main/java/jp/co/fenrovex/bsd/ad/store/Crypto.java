/*
 * Two stateless helpers: RC4 encryption of UTF-8 text into upper-case hex, and an MD5 digest of
 * UTF-8 text. Both return null instead of throwing when a failure is caught.
 */
package jp.co.fenrovex.bsd.ad.store;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	public static String rc4EncryptHex(String plainText, byte[] keyBytes) {
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "RC4");
		StringBuilder hex = new StringBuilder();
		String result = null;
		try {
			Cipher cipher = Cipher.getInstance("RC4");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] data = plainText.getBytes("UTF-8");
			byte[] encrypted = cipher.doFinal(data);
			for (byte b : encrypted) {
				// Masking with 0xFF turns negative bytes positive, and single-digit results are
				// zero-padded, so each byte gives exactly two hex digits, e.g. -15 gives "f1" and
				// 10 gives "0a".
				String chunk = Integer.toHexString(b & 0xFF);
				if (chunk.length() == 1) {
					hex.append('0').append(chunk);
				} else {
					hex.append(chunk);
				}
			}
			result = hex.toString().toUpperCase();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public static byte[] md5Digest(String input) {
		byte[] digest = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = input.getBytes("UTF-8");
			md5.update(bytes);
			digest = md5.digest();
		} catch (UnsupportedEncodingException e) {
			digest = null;
		} catch (NullPointerException e) {
			digest = null;
		} catch (NoSuchAlgorithmException e) {
			digest = null;
		}
		return digest;
	}

}
