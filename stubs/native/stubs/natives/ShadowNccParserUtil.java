/*
 * Stand-in for the maker's native library libsdk-extension: the NCC natives of
 * sdk.extension.command.setup.NccParserUtil (wireless setup of a printer over its setup access point).
 * The real library hides the setup URIs and request bodies; this stand-in decodes none of them and
 * speaks its own plain exchange instead, which the stand-in printer (stubs/printer, SetupService)
 * answers:
 *   - the URI of operation N is http://<printer.address>:<printer.port.setup>/ncc/N (system properties
 *     of those names, else 127.0.0.1 and 8614, the stand-in printer's defaults);
 *   - requests are form-encoded UTF-8 fields: op, status (the second native argument) and the
 *     operation's own fields (send/boot, the chosen network, the printer's access point);
 *   - replies are form-encoded fields too: op and result, plus version (operation 0), count and
 *     ssid.i/auth.i/wpa.i/wpa2.i (the access point list) or device/model/ssid/mac/mode/password (the
 *     printer's own access point).
 * The parser reports the operation a reply answers as its status and the reply's value (the version
 * for operation 0, else the result code), as NccResult.matchesStatus reads it. A reply that cannot be
 * read, or answers another operation, gives -1. The password check tests the password's form for the
 * network's security: WEP 5 or 13 characters or 10 or 26 hex digits, WPA and WPA2 8 to 63 printable
 * characters or 64 hex digits.
 */
package stubs.natives;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.NccParserUtil;

@Implements(NccParserUtil.class)
public class ShadowNccParserUtil {

    @RealObject
    private NccParserUtil real;

    @Implementation
    protected int WrappermakeUri4jni(final int mode, final int errStatus) {
        real.setUri("http://" + System.getProperty("printer.address", "127.0.0.1") + ":"
                + System.getProperty("printer.port.setup", "8614") + "/ncc/" + mode);
        return 0;
    }

    @Implementation
    protected int WrappermakeNcc4jni(final int mode, final int errStatus) {
        real.setByte(form("op", mode, "status", errStatus));
        return 0;
    }

    @Implementation
    protected int WrappermakeData4jni(final int mode, final int errStatus, final int send, final int boot) {
        real.setByte(form("op", mode, "status", errStatus, "send", send, "boot", boot));
        return 0;
    }

    @Implementation
    protected int WrappermakeNccAPInfo4jni(final int mode, final int errStatus, final String strSsid,
            final int apAuthType, final int apWepEncrypt, final int apWPA2Encrypt, final String password,
            final String deviceName, final String modelName, final String printMac, final String passwd,
            final String macAddress, final int protocolSupported) {
        if (strSsid == null) {
            return -1;
        }
        real.setByte(form("op", mode, "status", errStatus, "ssid", strSsid, "auth", apAuthType,
                "wpa", apWepEncrypt, "wpa2", apWPA2Encrypt, "password", password, "device", deviceName,
                "model", modelName, "print_mac", printMac, "passwd", passwd, "mac", macAddress,
                "protocol", protocolSupported));
        return 0;
    }

    @Implementation
    protected int Wrapperparser4jni(final int mode, final byte[] input) {
        final Map<String, String> reply = parse(input);
        if (reply == null || number(reply, "op") != mode || !reply.containsKey("result")) {
            return -1;
        }
        final int result = number(reply, "result");
        real.setNccResult(mode, mode == 0 && result == 0 ? number(reply, "version") : result);
        return 0;
    }

    /** 1 when the printer saw no access point. */
    @Implementation
    protected int WrapperparserAPresult4jni(final int mode, final byte[] input) {
        final Map<String, String> reply = parse(input);
        if (reply == null || number(reply, "count") < 0) {
            return -1;
        }
        final int count = number(reply, "count");
        if (count == 0) {
            return 1;
        }
        real.callocAPInfo(count);
        for (int i = 0; i < count; i++) {
            real.setAPInfo(i, reply.get("ssid." + i), number(reply, "auth." + i), number(reply, "wpa." + i),
                    number(reply, "wpa2." + i), "");
        }
        return 0;
    }

    @Implementation
    protected int WrapperparserPrinterAPResult4jni(final int mode, final byte[] input) {
        final Map<String, String> reply = parse(input);
        if (reply == null || reply.get("ssid") == null) {
            return -1;
        }
        real.setPrinterAP(reply.get("device"), reply.get("model"), reply.get("ssid"), reply.get("mac"),
                number(reply, "mode"), reply.get("password"));
        return 0;
    }

    @Implementation
    protected int WrappercheckPassword4jni(final String ssid, final int authCategory, final int wepEncrypt,
            final int encryptType, final String password) {
        if (ssid == null || ssid.isEmpty() || password == null) {
            return NccParserUtil.NCCPARSER_STAT_INVALIDPARAM;
        }
        final int length = password.length();
        switch (authCategory) {
        case NccParserUtil.NCC_ENCRYPTTYPE_NOTHING:
            return NccParserUtil.NCCPARSER_STAT_OK;
        case NccParserUtil.NCC_ENCRYPTTYPE_WEP:
            return (length == 5 || length == 13) && printable(password)
                    || (length == 10 || length == 26) && hex(password)
                    ? NccParserUtil.NCCPARSER_STAT_OK : NccParserUtil.NCCPARSER_STAT_ERROR_WEP_PASSWORD;
        case NccParserUtil.NCC_ENCRYPTTYPE_WPA:
        case NccParserUtil.NCC_ENCRYPTTYPE_WPA2:
            return length >= 8 && length <= 63 && printable(password) || length == 64 && hex(password)
                    ? NccParserUtil.NCCPARSER_STAT_OK : NccParserUtil.NCCPARSER_STAT_ERROR_WPA_PASSWORD;
        default:
            return NccParserUtil.NCCPARSER_STAT_INVALIDPARAM;
        }
    }

    private static boolean printable(final String text) {
        return text.chars().allMatch(c -> c >= 0x20 && c <= 0x7E);
    }

    private static boolean hex(final String text) {
        return text.chars().allMatch(c -> Character.digit(c, 16) >= 0);
    }

    /** Form-encodes name/value pairs; a null value is sent empty. */
    private static byte[] form(final Object... pairs) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(out.length() == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1].toString(),
                            StandardCharsets.UTF_8));
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The fields of a form-encoded reply; null when there is none or it is malformed. */
    private static Map<String, String> parse(final byte[] input) {
        if (input == null) {
            return null;
        }
        final Map<String, String> fields = new HashMap<>();
        for (final String pair : new String(input, StandardCharsets.UTF_8).trim().split("&")) {
            final int eq = pair.indexOf('=');
            if (eq <= 0) {
                return null;
            }
            try {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
        }
        return fields;
    }

    /** A numeric field, -1 when missing or not a number. */
    private static int number(final Map<String, String> fields, final String name) {
        try {
            return Integer.parseInt(fields.get(name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
