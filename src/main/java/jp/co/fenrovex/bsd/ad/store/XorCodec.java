/*
 * Hex-encodes text by XOR-ing its UTF-8 bytes with a key stream made of repeated copies of a key
 * string, and reverses that encoding. Because XOR undoes itself, the two operations are inverses
 * for the same key. Also decodes a pair format in which only the first field of each pair is
 * encoded.
 */
package jp.co.fenrovex.bsd.ad.store;

import java.io.UnsupportedEncodingException;

public class XorCodec {

	/** Returns the second-to-last "/"-separated segment of the path, or null if there is none. */
	public static String extractSegment(String path) {
		String[] chunks = path.split("/", 0);
		return 2 <= chunks.length ? chunks[chunks.length - 2] : null;
	}

	public static String xorEncryptHex(String value, String keyMaterial) {
		String encoded = null;
		try {
			byte[] plain = value.getBytes("UTF-8");
			// The key stream is the key material repeated until it covers the input.
			byte[] stream = new byte[0];
			while (stream.length < plain.length) {
				// Each pass appends the key's UTF-8 bytes once more, e.g. key "ab" with 5 input
				// bytes gives "ab", then "abab", then "ababab", and only the first five bytes are
				// used.
				stream = (new String(stream, "UTF-8") + keyMaterial).getBytes("UTF-8");
			}
			byte[] cipher = new byte[plain.length];
			for (int i = 0; i < plain.length; i++) {
				cipher[i] = (byte) (plain[i] ^ stream[i]);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : cipher) {
				// Each byte becomes two lower-case hex digits, unlike the upper-case output of
				// Crypto.rc4EncryptHex.
				String hex = Integer.toHexString(b & 0xFF);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			encoded = sb.toString();
		} catch (NumberFormatException e) {
			encoded = null;
		} catch (UnsupportedEncodingException e) {
			encoded = null;
		}
		return encoded;
	}

	public static String xorDecryptHex(String hexValue, String keyMaterial) {
		String plainText = null;
		try {
			// An odd-length input drops its last character, and a non-hex pair throws
			// NumberFormatException, which gives null.
			byte[] cipher = new byte[hexValue.length() / 2];
			for (int i = 0; i < cipher.length; i++) {
				String piece = hexValue.substring(i * 2, (i + 1) * 2);
				cipher[i] = (byte) Integer.parseInt(piece, 16);
			}
			byte[] stream = new byte[0];
			// Builds the same key stream as xorEncryptHex, so a value encoded there with the same
			// key decodes back to the original text.
			while (stream.length < cipher.length) {
				stream = (new String(stream, "UTF-8") + keyMaterial).getBytes("UTF-8");
			}
			byte[] plain = new byte[cipher.length];
			for (int i = 0; i < cipher.length; i++) {
				plain[i] = (byte) (cipher[i] ^ stream[i]);
			}
			plainText = new String(plain, "UTF-8");
		} catch (NumberFormatException e) {
			plainText = null;
		} catch (UnsupportedEncodingException e) {
			plainText = null;
		}
		return plainText;
	}

	static boolean containsComma(String value) {
		return value.contains(",");
	}

	/**
	 * Each "&"-separated entry has its first field decoded and its second field kept as is,
	 * followed by "&", e.g. "<hex>,5" becomes "<decoded>,5&". Entries without a comma, and any
	 * third field, are dropped.
	 */
	static String reencodePairs(String value, String keyMaterial) {
		String[] entries = value.split("&", 0);
		StringBuilder out = new StringBuilder();
		for (String entry : entries) {
			String[] bits = entry.split(",", 0);
			if (2 <= bits.length) {
				out.append(xorDecryptHex(bits[0], keyMaterial));
				out.append(",");
				out.append(bits[1]);
				out.append("&");
			}
		}
		return out.toString();
	}

}
