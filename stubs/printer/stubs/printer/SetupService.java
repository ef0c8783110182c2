/*
 * Stand-in for a network printer (a device these machines lack): the wireless-setup service behind the access point
 * it opens in setup mode (setting setup.ssid). It answers the plain HTTP exchange that the stand-in for the app's
 * NCC natives speaks (stubs/native, ShadowNccParserUtil): POST /ncc/<operation> with form-encoded fields, answered
 * with form-encoded op and result (0 ok, 1 out of order) and the operation's data:
 *   0 version (setup.version) | 1 mode start | 2 job start | 3 access point search | 4 the access points it sees
 *   (setup.aps) | 5 its own access point (direct.ssid, direct.password) | 6 the network to join and its password |
 *   7 job end | 8 mode end | 9 complete: send 1 joins the network sent with 6; boot 2 or 4 opens its own access
 *   point or Wi-Fi Direct (setting wifidirect); boot 0 quits.
 * Operations 3 to 6 need an open job (1, then 2). It keeps every request, and what the last completion did.
 */
package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SetupService extends Bjnp.Endpoint {

    /** What a completion (operation 9) did. */
    public enum Completion { JOINED_NETWORK, OWN_ACCESS_POINT, WIFI_DIRECT, KEPT, QUIT }

    private final StandInPrinter printer;
    private final HttpServer server;
    private final List<Map<String, String>> requests = new ArrayList<>();
    private boolean modeStarted;
    private boolean jobStarted;
    private Map<String, String> pendingNetwork;
    private Map<String, String> network;
    private Completion completion;

    SetupService(StandInPrinter printer, String bind, int port) throws IOException {
        super("setup " + port);
        this.printer = printer;
        server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext("/ncc/", this::handle);
    }

    @Override
    public void run() {
        server.start();
    }

    @Override
    void close() {
        server.stop(0);
    }

    // ------------------------------------------------------------------------------------------------ received

    /** Every request, oldest first: its fields (op first). */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    /** The network it was told to join (the fields of operation 6: ssid, password, auth, ...), or null. */
    public synchronized Map<String, String> network() {
        return network;
    }

    /** What the last completed setup did, or null. */
    public synchronized Completion completion() {
        return completion;
    }

    /** Forgets the requests and the setup it took. */
    public synchronized void reset() {
        requests.clear();
        modeStarted = jobStarted = false;
        pendingNetwork = network = null;
        completion = null;
    }

    // ------------------------------------------------------------------------------------------------ exchange

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (printer.unreachable()) {
                return;
            }
            Map<String, String> request = parse(read(exchange.getRequestBody()));
            String path = exchange.getRequestURI().getPath();
            int op;
            try {
                op = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            } catch (NumberFormatException e) {
                op = -1;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || op < 0 || op > 9
                    || !String.valueOf(op).equals(request.get("op"))) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] reply = answer(op, request).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    private synchronized String answer(int op, Map<String, String> request) {
        requests.add(request);
        printer.log("setup " + request);
        StringBuilder reply = new StringBuilder("op=" + op);
        boolean inJob = modeStarted && jobStarted;
        switch (op) {
        case 0:
            return reply.append("&result=0&version=").append(printer.setting("setup.version")).toString();
        case 1:
            modeStarted = true;
            jobStarted = false;
            return reply.append("&result=0").toString();
        case 2:
            jobStarted = modeStarted;
            return reply.append("&result=").append(modeStarted ? 0 : 1).toString();
        case 3:
            return reply.append("&result=").append(inJob ? 0 : 1).toString();
        case 4:
            return reply.append(inJob ? "&result=0" + accessPoints() : "&result=1").toString();
        case 5:
            if (!inJob) {
                return reply.append("&result=1").toString();
            }
            return reply.append("&result=0").append(field("device", printer.setting("model")))
                    .append(field("model", printer.setting("model")))
                    .append(field("ssid", printer.setting("direct.ssid"))).append(field("mac", printer.setting("mac")))
                    .append(field("mode", "2")).append(field("password", printer.setting("direct.password")))
                    .toString();
        case 6:
            if (inJob) {
                pendingNetwork = request;
            }
            return reply.append("&result=").append(inJob ? 0 : 1).toString();
        case 7:
            jobStarted = false;
            return reply.append("&result=0").toString();
        case 8:
            modeStarted = jobStarted = false;
            return reply.append("&result=0").toString();
        default:
            complete(number(request, "send"), number(request, "boot"));
            return reply.append("&result=0").toString();
        }
    }

    /** Operation 9: send 1 takes the network of operation 6; the boot value says how the printer comes up. */
    private void complete(int send, int boot) {
        if (send == 1 && pendingNetwork != null) {
            network = pendingNetwork;
            completion = Completion.JOINED_NETWORK;
        } else if (boot == 2) {
            completion = Completion.OWN_ACCESS_POINT;
        } else if (boot == 4) {
            printer.set("wifidirect", "1");
            completion = Completion.WIFI_DIRECT;
        } else {
            completion = boot == 0x8000 ? Completion.KEPT : Completion.QUIT;
        }
        pendingNetwork = null;
        printer.log("setup completed: " + completion);
    }

    /** The access points of setting setup.aps (ssid:security:cipher, comma separated) as reply fields. */
    private String accessPoints() {
        StringBuilder fields = new StringBuilder();
        int count = 0;
        for (String entry : printer.setting("setup.aps").split(",")) {
            String[] parts = entry.trim().split(":");
            if (parts.length != 3) {
                continue;
            }
            int security = Integer.parseInt(parts[1].trim());
            String cipher = parts[2].trim();
            fields.append(field("ssid." + count, parts[0].trim())).append(field("auth." + count, "" + security))
                    .append(field("wpa." + count, security == 2 ? cipher : "0"))
                    .append(field("wpa2." + count, security == 3 ? cipher : "0"));
            count++;
        }
        return "&count=" + count + fields;
    }

    private static String field(String name, String value) {
        return "&" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq).toLowerCase(Locale.ROOT),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static int number(Map<String, String> fields, String name) {
        try {
            return Integer.parseInt(fields.get(name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
