/*
 * Stand-in for a network printer and scanner (a device these machines lack): its settings, read from
 * printer.properties beside this file (or the file named by -Dprinter.settings), each key overridable by a system
 * property "printer." + key.
 */
package stubs.printer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Loads settings from -Dprinter.settings, else printer.properties on the class path, else the
 * source path, then lets each system property printer.<key> except printer.settings replace its
 * key; get gives the trimmed value or "" when absent, and number, flag, list, numbers and mac
 * parse that, throwing on an unset number or a MAC without six parts.
 */
final class Settings {
    private static final String PREFIX = "printer.";
    /** Where the file lies when it is not on the class path, relative to the project directory. */
    private static final String SOURCE_FILE = "stubs/printer/stubs/printer/printer.properties";

    private final Properties values;

    private Settings(Properties values) {
        this.values = values;
    }

    static Settings load() {
        Properties p = new Properties();
        try (InputStream in = open()) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the stand-in printer's settings", e);
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREFIX) && !name.equals(PREFIX + "settings")) {
                p.setProperty(name.substring(PREFIX.length()), System.getProperty(name));
            }
        }
        return new Settings(p);
    }

    private static InputStream open() throws IOException {
        String file = System.getProperty(PREFIX + "settings");
        if (file != null) {
            return new FileInputStream(file);
        }
        InputStream in = Settings.class.getResourceAsStream("printer.properties");
        if (in != null) {
            return in;
        }
        File source = new File(SOURCE_FILE);
        if (!source.isFile()) {
            throw new IOException("no printer.properties on the class path, none at " + source.getAbsolutePath()
                    + " and no -D" + PREFIX + "settings");
        }
        return new FileInputStream(source);
    }

    synchronized String get(String key) {
        String value = values.getProperty(key);
        return value == null ? "" : value.trim();
    }

    synchronized void set(String key, String value) {
        values.setProperty(key, value);
    }

    int number(String key) {
        String value = get(key);
        if (value.isEmpty()) {
            throw new IllegalStateException("printer setting " + key + " is not set");
        }
        return Integer.parseInt(value);
    }

    boolean flag(String key) {
        String value = get(key);
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /** The comma separated items of a setting, blanks left out. */
    List<String> list(String key) {
        List<String> items = new ArrayList<>();
        for (String item : get(key).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    List<Integer> numbers(String key) {
        List<Integer> items = new ArrayList<>();
        for (String item : list(key)) {
            items.add(Integer.valueOf(item));
        }
        return items;
    }

    /** "AA:BB:CC:DD:EE:FF" (or with '-') as six bytes. */
    byte[] mac(String key) {
        String[] parts = get(key).split("[:-]");
        if (parts.length != 6) {
            throw new IllegalStateException("printer setting " + key + " is no MAC address: " + get(key));
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }
}
