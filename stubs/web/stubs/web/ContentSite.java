/*
 * Stand-in for the app's remote servers: the contents site (contents.example and its sub-domains).
 * It serves the files under stubs/web/site/ as they are, and makes three kinds of answer from them:
 *   - <name>.zip from the folder site/.../<name>/: every file in it, in name order, under one top
 *     folder <name>/ (the archive layout the app's downloader unpacks); "<x>.jpg.properties" becomes
 *     the JPEG <x>.jpg, and '#' lines of .csv files are left out;
 *   - <x>.jpg or <x>.png from <x>.jpg.properties / <x>.png.properties: an image drawn with java.awt
 *     (width, height, background, accent, caption);
 *   - /pap/config/configure.xml from the notices file or text that a test set, when one is set.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Answers the contents site's requests for StandInWebServer, given the exchange and a shared state
 * map. Methods other than GET and HEAD get 405. For the notice path, "noticeBody" (bytes) is used
 * ahead of "noticeFile" (a file path); when neither is set, that path is looked up like any other.
 * Any other path resolves under siteRoot(), and a path that normalizes outside it gets 404. Lookup
 * goes in a fixed order: a real file, then a zip built from the folder named like the .zip, then
 * an image drawn from its .properties file, and otherwise 404.
 */
final class ContentSite {

    static final String NOTICE_PATH = "/pap/config/configure.xml";

    private ContentSite() {
    }

    static Path siteRoot() {
        return StandInWebServer.baseDir().resolve("site");
    }

    static StandInWebServer.Reply handle(HttpExchange ex, Map<String, Object> state) throws IOException {
        String method = ex.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            return StandInWebServer.Reply.text(405, method + " not allowed\n");
        }
        String path = ex.getRequestURI().getPath();

        if (path.equals(NOTICE_PATH)) {
            Object body = state.get("noticeBody");
            Object file = state.get("noticeFile");
            if (body != null) {
                return new StandInWebServer.Reply(200, typeOf(path), (byte[]) body);
            }
            if (file != null) {
                return new StandInWebServer.Reply(200, typeOf(path), Files.readAllBytes(Paths.get((String) file)));
            }
        }

        Path root = siteRoot();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            return StandInWebServer.Reply.text(404, "not found: " + path + "\n");
        }
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        if (Files.isRegularFile(file)) {
            return new StandInWebServer.Reply(200, typeOf(name), Files.readAllBytes(file));
        }
        if (name.endsWith(".zip") && Files.isDirectory(file.resolveSibling(name.substring(0, name.length() - 4)))) {
            return new StandInWebServer.Reply(200, "application/zip",
                    zip(file.resolveSibling(name.substring(0, name.length() - 4))));
        }
        Path drawing = file.resolveSibling(name + ".properties");
        if (isImage(name) && Files.isRegularFile(drawing)) {
            return new StandInWebServer.Reply(200, typeOf(name), draw(drawing, name));
        }
        return StandInWebServer.Reply.text(404, "not found: " + path + "\n");
    }

    /** The folder's files in name order, under the top folder named after it. */
    static byte[] zip(Path dir) throws IOException {
        String top = dir.getFileName().toString();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir)) {
            list.filter(Files::isRegularFile).forEach(files::add);
        }
        Collections.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(top + "/"));
            zip.closeEntry();
            for (Path f : files) {
                String name = f.getFileName().toString();
                byte[] data;
                if (name.endsWith(".properties") && isImage(name.substring(0, name.length() - 11))) {
                    name = name.substring(0, name.length() - 11);
                    data = draw(f, name);
                } else if (name.endsWith(".csv")) {
                    data = withoutNotes(Files.readAllBytes(f));
                } else {
                    data = Files.readAllBytes(f);
                }
                zip.putNextEntry(new ZipEntry(top + "/" + name));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] withoutNotes(byte[] csv) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new StringReader(new String(csv, StandardCharsets.UTF_8)));
        String line;
        while ((line = r.readLine()) != null) {
            if (!line.startsWith("#")) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean isImage(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".png");
    }

    /** Draws the image that a .properties file describes, as JPEG or PNG by the target name. */
    static byte[] draw(Path description, String name) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(description)) {
            p.load(in);
        }
        int w = Integer.parseInt(p.getProperty("width").trim());
        int h = Integer.parseInt(p.getProperty("height").trim());
        Color background = Color.decode(p.getProperty("background", "#FFFFFF").trim());
        Color accent = Color.decode(p.getProperty("accent", "#000000").trim());
        String caption = p.getProperty("caption", "").trim();

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        int m = Math.max(2, Math.min(w, h) / 25);
        g.setColor(accent);
        g.setStroke(new BasicStroke(m / 2f));
        g.drawRect(m, m, w - 2 * m, h - 2 * m);
        int d = Math.min(w, h) / 3;
        g.fillOval((w - d) / 2, h / 3 - d / 2, d, d);
        if (!caption.isEmpty()) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(w, h) / 14)));
            FontMetrics fm = g.getFontMetrics();
            g.drawString(caption, (w - fm.stringWidth(caption)) / 2, h * 2 / 3);
        }
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, name.toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
        if (n.endsWith(".xml")) return "text/xml; charset=UTF-8";
        if (n.endsWith(".css")) return "text/css; charset=UTF-8";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".zip")) return "application/zip";
        return "text/plain; charset=UTF-8";
    }

    /** Decodes "a=1&b=x+y" (URL form encoding, UTF-8); null gives an empty map. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
