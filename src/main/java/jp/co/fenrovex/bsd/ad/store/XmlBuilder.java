/*
 * Turns a staged settings string into an XML report. buildEncryptedXml takes the Application entry
 * out of the source and wraps the remaining "&"-separated "name,value" pairs as child elements. It
 * then RC4-encrypts that element, keyed by the MD5 of the send time. buildXml places the hex
 * result inside a root element together with the hash, versions, date, locale and ID. The result
 * is null when the source has no Application or GUID entry, or when hashing or encryption fails.
 */
package jp.co.fenrovex.bsd.ad.store;

import android.os.Build;

import java.util.Locale;

public class XmlBuilder {

	public static String buildXml(int type, byte[] summaryHash, String encrypted,
			String deviceId, String sendTime, String version) {
		// Only types 1 and 2 are accepted, each with its own root tag; any null argument or an
		// empty hash throws.
		if ((type != 1 && type != 2) || summaryHash == null || summaryHash.length < 1
				|| encrypted == null || deviceId == null || sendTime == null
				|| version == null) {
			throw new IllegalArgumentException();
		}
		String rootTag;
		if (type == 1) {
			rootTag = "CanonIJApplication";
		} else {
			rootTag = "CanonIJ2Application";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		// The hash is written as hex in the SUM attribute; buildEncryptedXml passes the same MD5
		// that keyed the encryption.
		sb.append("<").append(rootTag).append(" SUM=\"")
				.append(TimeUtil.bytesToHex(summaryHash)).append("\">");
		sb.append("<Version>").append(version).append("</Version>");
		sb.append("<OSVersion>").append(Build.VERSION.RELEASE).append("</OSVersion>");
		sb.append("<Date>").append(sendTime).append("</Date>");
		// Only the country part of the default locale is written.
		sb.append("<Locale>").append(Locale.getDefault().getCountry()).append("</Locale>");
		sb.append("<ID>{").append(deviceId).append("}</ID>");
		sb.append("<Encrypted C=\"R\">");
		sb.append(encrypted);
		sb.append("</Encrypted>");
		sb.append("</").append(rootTag).append(">");
		return sb.toString();
	}

	private static String buildApplicationElement(String payload) {
		String element = null;
		String name = KeyValueStrings.extractValue(KeyValueStrings
				.findEntry(payload, "Application"));
		if (name != null) {
			// The metadata entries are removed so they do not become child elements; the
			// Application value becomes the NAME attribute instead.
			String cleaned = payload;
			cleaned = KeyValueStrings.removeEntry(cleaned, "SendedTime");
			cleaned = KeyValueStrings.removeEntry(cleaned, "GUID");
			cleaned = KeyValueStrings.removeEntry(cleaned, "Application");
			StringBuilder body = new StringBuilder();
			String[] pairs = cleaned.split("&", 0);
			for (String pair : pairs) {
				String[] kv = pair.split(",", 0);
				// Pairs without a comma are skipped, and anything after a second comma is dropped,
				// e.g. "Count,3" becomes <Count>3</Count>.
				if (2 <= kv.length) {
					body.append("<").append(kv[0]).append(">");
					body.append(kv[1]);
					body.append("</").append(kv[0]).append(">");
				}
			}
			String inner = body.toString();
			body.delete(0, body.length());
			body.append("<").append("Application").append(" NAME=\"").append(name).append("\">");
			body.append(inner);
			body.append("</").append("Application").append(">");
			element = body.toString();
		}
		return element;
	}

	public static String buildEncryptedXml(String source, String sendTime) {
		String applicationXml = buildApplicationElement(source);
		if (applicationXml == null) {
			return null;
		}
		String xml = null;
		// A null or empty digest leaves the result null without calling the encryptor.
		byte[] summaryHash = Crypto.md5Digest(sendTime);
		if (summaryHash != null && summaryHash.length >= 1) {
			String encrypted = Crypto.rc4EncryptHex(applicationXml, summaryHash);
			if (encrypted == null) {
				xml = null;
			} else {
				String guid = KeyValueStrings.extractValue(KeyValueStrings
						.findEntry(source, "GUID"));
				if (guid == null) {
					xml = null;
				} else {
					// The GUID becomes the ID element, which buildXml wraps in braces.
					xml = buildXml(1, summaryHash, encrypted, guid, sendTime, "3102.2");
				}
			}
		}
		return xml;
	}

}
