/*
 * Stand-in for the app's remote servers: makes the key material of the stand-in web server with the
 * JDK's keytool, once, into a build folder (never committed):
 *   server.p12  the key pair and self-signed certificate, for every host name the app's code names
 *   server.crt  that certificate (PEM), for other clients (curl --cacert)
 *   trust.p12   a trust store holding only that certificate, for -Djavax.net.ssl.trustStore
 * The build runs it before the tests (main, argument: the folder); the server also runs it at start.
 */
package stubs.web;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class KeyFiles {

    static final String KEY_STORE = "server.p12";
    static final String CERT_FILE = "server.crt";
    static final String TRUST_STORE = "trust.p12";
    static final String PASSWORD = "changeit";
    static final String ALIAS = "stand-in";
    static final String NAMES = "dns:redirect.example,dns:contents.example,dns:www.contents.example,"
            + "dns:log-primary.example";

    private KeyFiles() {
    }

    public static void main(String[] args) throws IOException {
        ensure(Paths.get(args.length > 0 ? args[0] : "target/stubs-web").toAbsolutePath());
    }

    /** Makes the three files in dir unless the trust store is already there. */
    static synchronized void ensure(Path dir) throws IOException {
        if (Files.isRegularFile(dir.resolve(TRUST_STORE)) && Files.isRegularFile(dir.resolve(KEY_STORE))) {
            return;
        }
        Files.createDirectories(dir);
        for (String f : new String[] { KEY_STORE, CERT_FILE, TRUST_STORE }) {
            Files.deleteIfExists(dir.resolve(f));
        }
        keytool(dir, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in web server", "-ext", "SAN=" + NAMES, "-ext", "EKU=serverAuth",
                "-storetype", "PKCS12", "-keystore", KEY_STORE, "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool(dir, "-exportcert", "-rfc", "-alias", ALIAS, "-keystore", KEY_STORE, "-storepass", PASSWORD,
                "-file", CERT_FILE);
        keytool(dir, "-importcert", "-noprompt", "-alias", ALIAS, "-file", CERT_FILE, "-storetype", "PKCS12",
                "-keystore", TRUST_STORE, "-storepass", PASSWORD);
    }

    private static void keytool(Path dir, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(StandInWebServer.readAll(p.getInputStream()));
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
