/*
 * Holds one shared UTF-8 Charset for byte conversions elsewhere.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.encoding;

import java.nio.charset.Charset;

public class Charsets {
	public static final Charset UTF8 = Charset.forName("UTF-8");
}
