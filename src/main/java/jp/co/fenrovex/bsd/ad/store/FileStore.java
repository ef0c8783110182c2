/*
 * Reads and writes text files whose content is hex-encoded by XorCodec, with the second-to-last
 * "/"-separated path segment as the key material. saveEncrypted encodes the text and then replaces
 * the file. loadDecrypted reads every line, joins the lines without separators and decodes the
 * result. Writes return 0 on success and -1 on failure; reads return null when the file is absent
 * or unreadable, or when the path has fewer than two segments.
 */
package jp.co.fenrovex.bsd.ad.store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileStore {

	public static int saveEncrypted(String path, String content) {
		int result = -1;
		// A path with fewer than two "/"-separated parts gives no key material, so nothing is
		// written and -1 is returned.
		String keyMaterial = XorCodec.extractSegment(path);
		if (keyMaterial != null) {
			String encoded = XorCodec.xorEncryptHex(content, keyMaterial);
			if (encoded != null) {
				result = writeFile(path, encoded);
			}
		}
		return result;
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	private static int writeFile(String path, String content) {
		int result = -1;
		File file = new File(path);
		// An existing file is deleted first; if the delete fails, the method returns -1 and leaves
		// the old file untouched.
		if (!file.exists() || file.delete()) {
			try {
				// A creation error is swallowed; the exists() check below decides whether to go
				// on.
				file.createNewFile();
			} catch (IOException e) {
			}
			if (file.exists()) {
				OutputStreamWriter writer = null;
				try {
					writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
					writer.write(content);
					// Success is recorded only after write returns; an error while closing is
					// ignored and does not change the result.
					result = 0;
				} catch (IOException e) {
					result = -1;
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return result;
	}

	public static String loadDecrypted(String path) {
		String decoded = null;
		String stored = readFile(path);
		if (stored != null) {
			String keyMaterial = XorCodec.extractSegment(path);
			if (keyMaterial != null) {
				// Text that contains a comma is treated as "&"-separated pairs whose first field
				// alone is hex-encoded, and reencodePairs decodes it; any other text is decoded as
				// one hex string.
				if (XorCodec.containsComma(stored)) {
					decoded = XorCodec.reencodePairs(stored, keyMaterial);
				} else {
					decoded = XorCodec.xorDecryptHex(stored, keyMaterial);
				}
			}
		}
		return decoded;
	}

	private static String readFile(String path) {
		String result = null;
		File file = new File(path);
		if (file.exists()) {
			StringBuilder sb = new StringBuilder();
			InputStreamReader reader = null;
			BufferedReader buffered = null;
			try {
				reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				buffered = new BufferedReader(reader);
				String line = buffered.readLine();
				while (line != null) {
					// Line breaks are dropped, so content that spans several lines comes back
					// joined into one line.
					sb.append(line);
					line = buffered.readLine();
				}
				result = sb.toString();
			} catch (IOException e) {
				result = null;
			} finally {
				if (buffered != null) {
					try {
						buffered.close();
					} catch (IOException e) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return result;
	}

}
