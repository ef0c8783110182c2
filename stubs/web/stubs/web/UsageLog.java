/*
 * Stand-in for the app's remote servers: the usage-log service of log-primary.example.
 *
 * POST /pesp/GetProhVerListSc issues a session id and answers text lines read as key, value, key,
 * value:  RETURN_CODE / <code>, then (code 0 only) ID / <session id>, then STOP_VERSION / <XXXX.X>
 * when a test set one.
 *
 * POST /pesp/PutLogFileSc takes the form PLI=<XML>&TIMESTAMP=<yyyy/MM/dd HH:mm:ss> with the cookie
 * JSESSIONID=<session id>, checks the session, the form and the XML's shape (root with SUM, then
 * Version, OSVersion, Date, Locale, ID, Encrypted C="R"; SUM = hex MD5 of Date; Encrypted = hex of
 * RC4 with the key MD5 of Date, holding an <Application NAME="..."> element; TIMESTAMP = Date's local
 * time), keeps what it received, and answers RETURN_CODE / 0, or the stand-in's codes 1 (a malformed
 * log) or 2 (an unknown session), or the code that a test set.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class UsageLog {

    static final int MALFORMED = 1;
    static final int UNKNOWN_SESSION = 2;

    private static final String[] CHILDREN = { "Version", "OSVersion", "Date", "Locale", "ID", "Encrypted" };
    private static final SecureRandom RANDOM = new SecureRandom();

    private UsageLog() {
    }

    static StandInWebServer.Reply handle(HttpExchange ex, byte[] body, Map<String, Object> state) {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/pesp/GetProhVerListSc") && !path.equals("/pesp/PutLogFileSc")) {
            return StandInWebServer.Reply.text(404, "not found: " + path + "\n");
        }
        if (!ex.getRequestMethod().equals("POST")) {
            return StandInWebServer.Reply.text(405, ex.getRequestMethod() + " not allowed\n");
        }
        if (path.endsWith("/GetProhVerListSc")) {
            return issueId(state);
        }
        return putLog(ex, body, state);
    }

    @SuppressWarnings("unchecked")
    private static StandInWebServer.Reply issueId(Map<String, Object> state) {
        int code = (Integer) state.getOrDefault("idReturnCode", 0);
        StringBuilder sb = new StringBuilder();
        sb.append("RETURN_CODE\n").append(code).append('\n');
        if (code == 0) {
            // lower-case hex and digits: no value line can contain a key the client looks for
            String id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
            ((Set<String>) state.computeIfAbsent("sessions", k -> ConcurrentHashMap.newKeySet())).add(id);
            sb.append("ID\n").append(id).append('\n');
        }
        Object stop = state.get("stopVersion");
        if (stop != null) {
            sb.append("STOP_VERSION\n").append(stop).append('\n');
        }
        return StandInWebServer.Reply.text(200, sb.toString());
    }

    @SuppressWarnings("unchecked")
    private static StandInWebServer.Reply putLog(HttpExchange ex, byte[] body, Map<String, Object> state) {
        List<String> problems = new ArrayList<>();
        Map<String, Object> upload = new ConcurrentHashMap<>();

        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String session = null;
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String p = part.trim();
                if (p.startsWith("JSESSIONID=")) {
                    session = p.substring("JSESSIONID=".length());
                }
            }
        }
        Set<String> sessions = (Set<String>) state.computeIfAbsent("sessions", k -> ConcurrentHashMap.newKeySet());
        boolean knownSession = session != null && sessions.contains(session);
        if (session == null) {
            problems.add("no JSESSIONID cookie");
        } else {
            upload.put("sessionId", session);
            if (!knownSession) {
                problems.add("JSESSIONID " + session + " was not issued by GetProhVerListSc");
            }
        }

        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
            problems.add("Content-Type is " + type);
        }
        Map<String, String> form = ContentSite.parseForm(new String(body, StandardCharsets.UTF_8));
        String pli = form.get("PLI");
        String timestamp = form.get("TIMESTAMP");
        if (pli == null) {
            problems.add("form field PLI missing");
        } else {
            upload.put("PLI", pli);
            inspect(pli, upload, problems);
        }
        if (timestamp == null) {
            problems.add("form field TIMESTAMP missing");
        } else {
            upload.put("TIMESTAMP", timestamp);
            if (!timestamp.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
                problems.add("TIMESTAMP is not yyyy/MM/dd HH:mm:ss: " + timestamp);
            } else if (upload.get("Date") != null) {
                String date = (String) upload.get("Date");
                String local = date.length() >= 19 ? date.substring(0, 19).replace('-', '/').replace('T', ' ') : "";
                if (!timestamp.equals(local)) {
                    problems.add("TIMESTAMP " + timestamp + " is not the time of Date " + date);
                }
            }
        }

        int forced = (Integer) state.getOrDefault("uploadReturnCode", 0);
        int code = forced != 0 ? forced : problems.isEmpty() ? 0 : knownSession ? MALFORMED : UNKNOWN_SESSION;
        upload.put("problems", problems);
        upload.put("returnCode", code);
        ((List<Map<String, Object>>) state.computeIfAbsent("uploads",
                k -> java.util.Collections.synchronizedList(new ArrayList<Map<String, Object>>()))).add(upload);
        return StandInWebServer.Reply.text(200, "RETURN_CODE\n" + code + "\n");
    }

    /** Reads the log XML into the upload's fields and notes what is out of shape. */
    private static void inspect(String xml, Map<String, Object> upload, List<String> problems) {
        Document doc;
        try {
            doc = parse(xml);
        } catch (Exception e) {
            problems.add("PLI is not XML: " + e.getMessage());
            return;
        }
        Element root = doc.getDocumentElement();
        upload.put("root", root.getTagName());
        if (!root.getTagName().endsWith("Application")) {
            problems.add("root element " + root.getTagName() + " is not an application log");
        }
        if (!root.hasAttribute("SUM")) {
            problems.add("root has no SUM");
        } else {
            upload.put("SUM", root.getAttribute("SUM"));
        }
        List<Element> children = new ArrayList<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add((Element) n);
            }
        }
        List<String> names = new ArrayList<>();
        for (Element e : children) {
            names.add(e.getTagName());
            upload.put(e.getTagName(), e.getTextContent());
        }
        if (!names.equals(List.of(CHILDREN))) {
            problems.add("root's children are " + names + ", not " + List.of(CHILDREN));
        }
        String version = (String) upload.get("Version");
        if (version != null && !version.matches("\\d{4}\\.\\d")) {
            problems.add("Version is not XXXX.X: " + version);
        }
        String id = (String) upload.get("ID");
        if (id != null && !id.matches("\\{[^{}]+\\}")) {
            problems.add("ID is not {GUID}: " + id);
        }
        String date = (String) upload.get("Date");
        if (date == null) {
            return;
        }
        if (!date.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:?\\d\\d")) {
            problems.add("Date is not an ISO time with an offset: " + date);
        }
        byte[] key = md5(date);
        if (upload.get("SUM") != null && !upload.get("SUM").equals(hex(key))) {
            problems.add("SUM " + upload.get("SUM") + " is not MD5 of Date " + hex(key));
        }
        Element encrypted = null;
        for (Element e : children) {
            if (e.getTagName().equals("Encrypted")) {
                encrypted = e;
            }
        }
        if (encrypted == null) {
            return;
        }
        if (!"R".equals(encrypted.getAttribute("C"))) {
            problems.add("Encrypted C is \"" + encrypted.getAttribute("C") + "\", not \"R\"");
        }
        String cipherHex = encrypted.getTextContent();
        if (!cipherHex.matches("([0-9A-F]{2})+")) {
            problems.add("Encrypted is not upper-case hex");
            return;
        }
        try {
            Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC4"));
            String payload = new String(rc4.doFinal(unhex(cipherHex)), StandardCharsets.UTF_8);
            upload.put("payload", payload);
            Element app = parse(payload).getDocumentElement();
            if (!app.getTagName().equals("Application") || app.getAttribute("NAME").isEmpty()) {
                problems.add("Encrypted does not hold an Application element with a NAME");
            }
        } catch (Exception e) {
            problems.add("Encrypted does not decrypt to XML: " + e.getMessage());
        }
    }

    private static Document parse(String xml) throws Exception {
        // the JDK's own parser, whatever parsers the class path registers
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(null);
        return b.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
