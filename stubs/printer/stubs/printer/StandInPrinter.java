/*
 * Stand-in for a network printer and scanner (a device these machines lack). It answers on the network as the
 * app's own code reads a printer: BJNP on UDP and TCP 8611 (print) and 8612 (scanner), discovery, identity and
 * channel queries, CLSS commands in the project's XML format, the binary scanner commands with JPEG pages, SNMP
 * (UDP 161) for SNMPSearch, a raw print stream on TCP 9100 and its wireless-setup service on HTTP 8614 (SetupService).
 * It keeps what it receives (per job the CLSS commands and the image bytes after each SendData) and can be told to
 * report an error or to be unreachable.
 *
 * Started in-process by tests (start()/stop(), one printer per JVM) or on its own:
 *   java -cp target/test-classes:$HOME/.m2/repository/org/snmp4j/snmp4j/3.9.7/snmp4j-3.9.7.jar \
 *        stubs.printer.StandInPrinter
 * Its model, MAC, reported address and capabilities come from printer.properties (see Settings).
 */
package stubs.printer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInPrinter implements AutoCloseable {

    /** Print errors it can report (status of the job and of the printer). */
    public enum PrintError { NONE, PAPER_OUT, COVER_OPEN, PAPER_JAM, BUSY }

    /** Scanner errors it can report. */
    public enum ScanError { NONE, BUSY, ADF }

    /** One lock for every class loader (string literals are shared by the JVM). */
    private static final Object LIFECYCLE = "stubs.printer.StandInPrinter";
    /** The name of the thread that owns a running printer; how another class loader's printer is found. */
    private static final String OWNER_NAME = "stand-in printer";
    private static StandInPrinter current;

    private static final String[] STATUS_DETAILS = { null, "operator_call", "paper_jam", "cover_open",
            "paper_out", null, "in_use", "media_mismatch", null, null, "sleep" };

    final Settings settings;
    /** Guards the device state below and the jobs. */
    final Object state = new Object();
    private final List<Job> jobs = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final List<byte[]> scannedPages = new ArrayList<>();
    private long strayBytes;
    private int keepAlives;
    private int nextJobId = 1;
    private int nextSession = 1;
    private PrintError printError = PrintError.NONE;
    private ScanError scanError = ScanError.NONE;
    private boolean asleep;
    private volatile boolean unreachable;
    private volatile boolean sessionsRefused;

    private final List<Bjnp.Endpoint> endpoints = new ArrayList<>();
    private SetupService setup;
    final Set<Bjnp.Channel> channels = ConcurrentHashMap.newKeySet();
    private Thread owner;

    private StandInPrinter(Settings settings) {
        this.settings = settings;
    }

    // ------------------------------------------------------------------------------------------------ lifecycle

    /**
     * Starts the printer with its settings, or returns the one already running. A printer started by another class
     * loader of this JVM (another Robolectric sandbox) is stopped first, since only one can hold the ports.
     */
    public static StandInPrinter start() {
        synchronized (LIFECYCLE) {
            if (current != null && current.owner.isAlive()) {
                return current;
            }
            stopOthers();
            StandInPrinter printer = new StandInPrinter(Settings.load());
            printer.open();
            current = printer;
            return printer;
        }
    }

    /** Stops the running printer, if any. */
    public static void stop() {
        synchronized (LIFECYCLE) {
            if (current != null) {
                current.close();
                current = null;
            }
            stopOthers();
        }
    }

    /** The running printer, or null. */
    public static StandInPrinter get() {
        synchronized (LIFECYCLE) {
            return current != null && current.owner.isAlive() ? current : null;
        }
    }

    private static void stopOthers() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (OWNER_NAME.equals(t.getName()) && (current == null || t != current.owner)) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void open() {
        String bind = settings.get("bind");
        try {
            endpoints.add(new Bjnp.UdpEndpoint(this, bind, settings.number("port.bjnp")));
            endpoints.add(new Bjnp.UdpEndpoint(this, bind, settings.number("port.scanner")));
            endpoints.add(new Bjnp.TcpEndpoint(this, bind, settings.number("port.bjnp"), Bjnp.Kind.PRINT));
            endpoints.add(new Bjnp.TcpEndpoint(this, bind, settings.number("port.scanner"), Bjnp.Kind.SCANNER));
            endpoints.add(new Bjnp.TcpEndpoint(this, bind, settings.number("port.raw"), Bjnp.Kind.RAW));
            endpoints.add(setup = new SetupService(this, bind, settings.number("port.setup")));
        } catch (IOException e) {
            shutdown();
            throw new IllegalStateException("the stand-in printer cannot listen on " + bind + ": " + e, e);
        }
        try {
            endpoints.add(new SnmpAgent(this, bind, settings.number("port.snmp")));
        } catch (IOException e) {
            System.err.println("[printer] no SNMP on port " + settings.get("port.snmp") + ": " + e);
        }
        owner = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // asked to stop
            } finally {
                shutdown();
            }
        }, OWNER_NAME);
        owner.setDaemon(true);
        owner.start();
        for (Bjnp.Endpoint endpoint : endpoints) {
            endpoint.start();
        }
        log("listening on " + bind + " as " + settings.get("model") + " " + settings.get("mac") + " at "
                + settings.get("address"));
    }

    private void shutdown() {
        for (Bjnp.Endpoint endpoint : endpoints) {
            endpoint.close();
        }
        for (Bjnp.Channel channel : channels) {
            channel.close();
        }
    }

    /** Stops this printer and frees its ports. */
    @Override
    public void close() {
        owner.interrupt();
        try {
            owner.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------------------------------------ settings

    /** A setting (see printer.properties), "" when unset. */
    public String setting(String key) {
        return settings.get(key);
    }

    /** Changes a setting while it runs (for example "scan.source" or "cassettes"); ports and bind stay. */
    public void set(String key, String value) {
        settings.set(key, value);
    }

    /** Its wireless-setup service (behind the access point it opens in setup mode): what the app sent it there. */
    public SetupService setup() {
        return setup;
    }

    /** The IEEE-1284 device ID it reports. */
    public String identity() {
        String pdr = settings.get("pdr");
        return "MFG:" + settings.get("manufacturer") + ";CMD:" + settings.get("command.sets") + ";MDL:"
                + settings.get("model") + ";CLS:PRINTER;DES:" + settings.get("model") + ";"
                + (pdr.isEmpty() ? "" : "PDR:" + pdr + ";");
    }

    byte[] mac() {
        return settings.mac("mac");
    }

    /** The IPv4 address it reports, as four bytes. */
    byte[] reportedAddress() {
        try {
            InetAddress address = InetAddress.getByName(settings.get("address"));
            if (!(address instanceof Inet4Address)) {
                throw new IllegalStateException("printer setting address is no IPv4 address");
            }
            return address.getAddress();
        } catch (IOException e) {
            throw new IllegalStateException("printer setting address: " + e, e);
        }
    }

    // ------------------------------------------------------------------------------------------------ test control

    /** Reports this print error from now on (NONE clears it). */
    public void setPrintError(PrintError error) {
        synchronized (state) {
            printError = error == null ? PrintError.NONE : error;
        }
    }

    /** Reports this scanner error from now on (NONE clears it). */
    public void setScanError(ScanError error) {
        synchronized (state) {
            scanError = error == null ? ScanError.NONE : error;
        }
    }

    /** When true it answers nothing (UDP, SNMP) and drops every TCP connection, as if switched off. */
    public void setUnreachable(boolean value) {
        unreachable = value;
        if (value) {
            for (Bjnp.Channel channel : channels) {
                channel.close();
            }
        }
    }

    /** When true it still answers searches, but refuses every session (UDP connect gets result code 0x8501). */
    public void setSessionsRefused(boolean value) {
        sessionsRefused = value;
    }

    /** When true it is asleep: the device status says so (NG, sleep) until a StartJob wakes it. */
    public void setAsleep(boolean value) {
        synchronized (state) {
            asleep = value;
        }
    }

    /**
     * The Stop button on its panel: the active print job is cancelled (its status turns to canceling) and a scan in
     * progress ends with the scanner reporting an aborted command.
     */
    public void cancelCurrentJob() {
        synchronized (state) {
            for (int i = jobs.size() - 1; i >= 0; i--) {
                Job job = jobs.get(i);
                if (job.active() && job.service().equals("print")) {
                    job.state(Job.State.CANCELLED);
                    break;
                }
            }
        }
        for (Bjnp.Channel channel : channels) {
            if (channel.scanner() != null && channel.scanner().scanning()) {
                channel.scanner().cancel();
            }
        }
    }

    /** Forgets what it received and clears errors and modes; settings stay. */
    public void reset() {
        synchronized (state) {
            jobs.clear();
            commands.clear();
            scannedPages.clear();
            strayBytes = 0;
            keepAlives = 0;
            printError = PrintError.NONE;
            scanError = ScanError.NONE;
            asleep = false;
        }
        unreachable = false;
        sessionsRefused = false;
        setup.reset();
    }

    // ------------------------------------------------------------------------------------------------ received

    /** Every job it was given, print and scan, oldest first. */
    public List<Job> jobs() {
        synchronized (state) {
            return new ArrayList<>(jobs);
        }
    }

    /** The print jobs that received image data, oldest first (the preparatory jobs of a print are left out). */
    public List<Job> printJobs() {
        List<Job> found = new ArrayList<>();
        for (Job job : jobs()) {
            if (job.service().equals("print") && !job.pages().isEmpty()) {
                found.add(job);
            }
        }
        return found;
    }

    /** Every command it received on any channel, in order (CLSS XML, or BJL text). */
    public List<String> commands() {
        synchronized (state) {
            return new ArrayList<>(commands);
        }
    }

    /** How many keep-alive frames it received. */
    public int keepAlives() {
        synchronized (state) {
            return keepAlives;
        }
    }

    void keepAlive() {
        synchronized (state) {
            keepAlives++;
        }
    }

    /** The JPEG pages its scanner sent, in order. */
    public List<byte[]> scannedPages() {
        synchronized (state) {
            return new ArrayList<>(scannedPages);
        }
    }

    /** Bytes on a print channel that belonged to no command (for example more data than a SendData announced). */
    public long strayBytes() {
        synchronized (state) {
            return strayBytes;
        }
    }

    // ------------------------------------------------------------------------------------------------ device

    boolean unreachable() {
        return unreachable;
    }

    boolean sessionsRefused() {
        return sessionsRefused;
    }

    int newSession() {
        synchronized (state) {
            int session = nextSession;
            nextSession = nextSession >= 0xFFFF ? 1 : nextSession + 1;
            return session;
        }
    }

    ScanError scanError() {
        synchronized (state) {
            return scanError;
        }
    }

    void scanned(Job job, byte[] jpeg) {
        synchronized (state) {
            scannedPages.add(jpeg);
            if (job != null) {
                job.addPage(jpeg);
            }
        }
    }

    void stray(int count) {
        synchronized (state) {
            strayBytes += count;
        }
        log("stray bytes: " + count);
    }

    /** A BJL control frame (SetTime): kept, nothing to answer. */
    void control(Bjnp.Channel channel, String text) {
        synchronized (state) {
            commands.add(text);
            if (channel.job != null) {
                channel.job.command(text);
            }
        }
    }

    /**
     * Carries out one CLSS command from a channel. Returns the reply, or null when the command has none (SendData,
     * which then sets the channel's data job) or cannot be read.
     */
    String answer(Bjnp.Channel channel, Clss.Command c) {
        synchronized (state) {
            commands.add(c.text);
            String op = c.operation;
            if (op.equals("StartJob")) {
                Job job = new Job(state, nextJobId++, c.param("job_uuid"), c.service, c.params);
                job.command(c.text);
                jobs.add(job);
                if (channel.job != null) {
                    if (channel.job.active()) {
                        channel.job.state(Job.State.ABORTED);
                    }
                    channel.job.finish();
                }
                channel.job = job;
                asleep = false;
                return reply(c, ok() + Clss.field("jobID", job.id()));
            }
            Job job = jobFor(channel, c);
            if (job != null) {
                job.command(c.text);
            }
            switch (op) {
                case "GetCapability":
                    return c.service.equals("print") ? capabilityPrint(c)
                            : c.service.equals("device") ? reply(c, ok() + capabilityDevice()) : reply(c, ng());
                case "GetConfiguration":
                    return c.service.equals("print") ? reply(c, ok() + configurationPrint())
                            : c.service.equals("device") ? reply(c, ok() + configurationDevice()) : reply(c, ng());
                case "SetConfiguration":
                    if (!c.service.equals("print")) {
                        return reply(c, ok());
                    }
                    if (job == null) {
                        return reply(c, ng() + Clss.field("response_detail", "invalid_parameter"));
                    }
                    boolean accepted = acceptable(c);
                    job.configure(c.params, accepted);
                    return reply(c, (accepted ? ok() : ng() + Clss.field("response_detail", "invalid_parameter"))
                            + Clss.field("jobID", job.id()));
                case "EndJob":
                    if (job == null) {
                        return reply(c, ng() + echoJobId(c));
                    }
                    if (job.active()) {
                        job.state(Job.State.ENDED);
                    }
                    job.finish();
                    if (channel.job == job) {
                        channel.job = null;
                    }
                    return reply(c, ok() + Clss.field("jobID", job.id()));
                case "CancelJob":
                    if (job == null) {
                        return reply(c, ng() + echoJobId(c));
                    }
                    if (job.active()) {
                        job.state(Job.State.CANCELLED);
                    }
                    return reply(c, ok() + Clss.field("jobID", job.id()));
                case "GetStatus":
                    if (c.service.equals("device")) {
                        return reply(c, deviceStatus());
                    }
                    if (c.param("jobID") == null) {
                        return reply(c, printStatus(currentJob(channel)));
                    }
                    // a job the printer has forgotten is unknown
                    return reply(c, job == null || job.finished() ? ng() + echoJobId(c) : printStatus(job));
                case "SendData":
                    if (job != null && job.active()) {
                        job.beginPage();
                    }
                    channel.dataJob = job;
                    return null;
                case "SetPageConfiguration":
                case "SetJobConfiguration":
                    return reply(c, (job == null ? ng() + echoJobId(c) : ok() + Clss.field("jobID", job.id())));
                case "ModeShift":
                    // the mode now in effect is the one of the command's service
                    return reply(c, ok() + echoJobId(c)
                            + Clss.field("ij_operation", c.service.equals("scan") ? "scan" : "print")
                            + Clss.field("ij_response", "OK"));
                default:
                    log("unknown operation " + op);
                    return null;
            }
        }
    }

    /** The job a command names by jobID, else the channel's current job. */
    private Job jobFor(Bjnp.Channel channel, Clss.Command c) {
        int id = c.number("jobID", -1);
        if (id > 0) {
            for (Job job : jobs) {
                if (job.id() == id) {
                    return job;
                }
            }
            return null;
        }
        return channel.job;
    }

    /** The channel's job, else the latest active print job (for example one sent on port 9100), else null. */
    private Job currentJob(Bjnp.Channel channel) {
        if (channel.job != null) {
            return channel.job;
        }
        for (int i = jobs.size() - 1; i >= 0; i--) {
            if (jobs.get(i).active() && jobs.get(i).service().equals("print")) {
                return jobs.get(i);
            }
        }
        return null;
    }

    /** What a read gets on a print channel when no reply is waiting: the status of the current job. */
    String statusNotification(Bjnp.Channel channel) {
        synchronized (state) {
            return Clss.reply(Clss.DEFAULT_NS, "", "GetStatusResponse", "print", printStatus(currentJob(channel)));
        }
    }

    /** A channel closed: a job it left open is aborted. */
    void closed(Bjnp.Channel channel) {
        synchronized (state) {
            if (channel.job != null) {
                if (channel.job.active()) {
                    channel.job.state(Job.State.ABORTED);
                }
                channel.job.finish();
            }
            channel.job = null;
        }
    }

    void pageData(Bjnp.Channel channel, byte[] bytes, int offset, int length) {
        synchronized (state) {
            if (channel.dataJob != null) {
                channel.dataJob.pageData(bytes, offset, length);
            }
        }
    }

    void pageEnd(Bjnp.Channel channel) {
        synchronized (state) {
            if (channel.dataJob != null) {
                channel.dataJob.endPage();
                log("page " + channel.dataJob.completeImpression() + " of job " + channel.dataJob.id()
                        + " received");
            }
            channel.dataJob = null;
        }
    }

    private String reply(Clss.Command c, String fields) {
        return Clss.reply(c.namespace, "", c.operation + "Response", c.service, fields);
    }

    private static String ok() {
        return Clss.field("response", "OK");
    }

    private static String ng() {
        return Clss.field("response", "NG");
    }

    private static String echoJobId(Clss.Command c) {
        return c.param("jobID") == null ? "" : Clss.field("jobID", c.param("jobID"));
    }

    /** GetStatusResponse fields for print: the job's state, the printer's error, the cassettes. */
    private String printStatus(Job job) {
        StringBuilder s = new StringBuilder(ok());
        if (job != null) {
            s.append(Clss.field("jobID", job.id()));
            if (job.uuid() != null) {
                s.append(Clss.field("job_uuid", job.uuid()));
            }
        }
        int detail = 0;
        String supportCode = null;
        String status;
        if (job != null && job.state() == Job.State.CANCELLED) {
            status = "canceling";
        } else if (printError != PrintError.NONE) {
            switch (printError) {
                case PAPER_OUT:
                    status = "error";
                    detail = 4;
                    supportCode = settings.get("support_code.paper_out");
                    break;
                case COVER_OPEN:
                    status = "error";
                    detail = 3;
                    supportCode = settings.get("support_code.cover_open");
                    break;
                case PAPER_JAM:
                    status = "error";
                    detail = 2;
                    supportCode = settings.get("support_code.paper_jam");
                    break;
                default:
                    status = "warning";
                    detail = 6;
                    supportCode = settings.get("support_code.busy");
                    break;
            }
        } else if (job != null && job.active() && job.mismatch()) {
            status = "warning";
            detail = 7;
        } else {
            status = job != null && job.active() ? "printing" : "idle";
        }
        s.append(Clss.field("status", status));
        if (detail != 0) {
            s.append(Clss.field("status_detail", STATUS_DETAILS[detail]));
        }
        if (supportCode != null && !supportCode.isEmpty()) {
            s.append(Clss.field("support_code", supportCode));
        }
        if (job != null) {
            s.append(Clss.field("complete_impression", job.completeImpression()));
        }
        for (String cassette : settings.list("cassettes")) {
            String[] parts = cassette.split(":");
            s.append(Clss.group("bininfo", Clss.field("papersize", parts[0].trim())
                    + Clss.field("papertype", parts[1].trim())
                    + Clss.field("confirm_media", parts.length > 2 ? parts[2].trim() : "0")));
        }
        return s.toString();
    }

    private String deviceStatus() {
        StringBuilder s = new StringBuilder();
        if (asleep) {
            s.append(ng()).append(Clss.field("status_detail", "sleep"));
        } else {
            s.append(ok());
        }
        return s.append(Clss.field("mac_address_wired", settings.get("mac.wired"))).toString();
    }

    private String capabilityPrint(Clss.Command c) {
        StringBuilder s = new StringBuilder(ok());
        for (String format : settings.list("formats")) {
            s.append(Clss.field("format", format));
        }
        for (String key : new String[] { "nextpage", "datetime", "print_preparation", "device_side_guide",
                "jobqueue", "host_environment", "disclabel" }) {
            if (!settings.get(key).isEmpty()) {
                s.append(Clss.field(key, settings.get(key)));
            }
        }
        for (int id : settings.numbers("papersizes")) {
            List<String> v = settings.list("papersize." + id);
            if (v.size() != 6) {
                throw new IllegalStateException("printer setting papersize." + id + " needs 6 numbers");
            }
            s.append(Clss.group("papersize", Clss.field("id", id) + Clss.field("width", v.get(0))
                    + Clss.field("height", v.get(1)) + Clss.field("top", v.get(2)) + Clss.field("left", v.get(3))
                    + Clss.field("right", v.get(4)) + Clss.field("bottom", v.get(5))));
        }
        for (int id : settings.numbers("mediatypes")) {
            StringBuilder m = new StringBuilder(Clss.field("id", id));
            m.append(Clss.field("borderless", settings.flag("mediatype." + id + ".borderless") ? 1 : 0));
            m.append(Clss.field("border", settings.flag("mediatype." + id + ".border") ? 1 : 0));
            for (String mode : settings.list("mediatype." + id + ".colormodes")) {
                m.append(Clss.field("colormode", mode));
            }
            for (String duplex : settings.list("mediatype." + id + ".duplex")) {
                m.append(Clss.field("duplex", duplex));
            }
            s.append(Clss.group("mediatype", m));
        }
        for (String entry : settings.list("mediamap")) {
            String[] parts = entry.split(":");
            s.append(Clss.group("mediamap", Clss.field("papertype", parts[0].trim())
                    + Clss.field("front", parts[1].trim()) + Clss.field("back", parts[2].trim())));
        }
        String extra = settings.get("namespace.extra");
        return Clss.reply(c.namespace, extra.isEmpty() ? "" : " " + extra, "GetCapabilityResponse", c.service, s);
    }

    private String capabilityDevice() {
        StringBuilder s = new StringBuilder();
        s.append(Clss.field("pdrID", settings.get("device.pdr")));
        s.append(Clss.field("hriID", settings.get("device.hri")));
        s.append(Clss.field("bininfo_settable", settings.flag("device.bininfo_settable") ? 1 : 0));
        s.append(Clss.field("protocol", settings.get("device.protocol")));
        for (String service : settings.list("device.services")) {
            s.append(Clss.field("service", service));
        }
        return s.toString();
    }

    private String configurationPrint() {
        StringBuilder s = new StringBuilder();
        for (String key : new String[] { "papersize", "mediatype", "borderlessprint", "colormode", "duplexprint" }) {
            String value = settings.get("config." + key);
            if (!value.isEmpty() && !value.equals("65535")) {
                s.append(Clss.field(key, value));
            }
        }
        return s.toString();
    }

    private String configurationDevice() {
        String pli = settings.get("config.pli_agreement");
        return pli.isEmpty() ? "" : Clss.field("pli_agreement", pli);
    }

    /** Whether the printer has the paper and can print it the way SetConfiguration asks. */
    private boolean acceptable(Clss.Command c) {
        int size = c.number("papersize", 0xFFFF);
        int media = c.number("mediatype", 0xFFFF);
        if (size != 0xFFFF && !settings.numbers("papersizes").contains(size)) {
            return false;
        }
        if (media == 0xFFFF) {
            return true;
        }
        if (!settings.numbers("mediatypes").contains(media)) {
            return false;
        }
        String prefix = "mediatype." + media + ".";
        int border = c.number("borderlessprint", 0xFFFF);
        if ((border == 2 && !settings.flag(prefix + "borderless")) || (border == 1 && !settings.flag(prefix + "border"))) {
            return false;
        }
        int color = c.number("colormode", 0xFFFF);
        int duplex = c.number("duplexprint", 0xFFFF);
        return (color == 0xFFFF || settings.numbers(prefix + "colormodes").contains(color))
                && (duplex == 0xFFFF || settings.numbers(prefix + "duplex").contains(duplex));
    }

    void log(String message) {
        if (settings.flag("log")) {
            System.err.println("[printer] " + message);
        }
    }

    // ------------------------------------------------------------------------------------------------ standalone

    /**
     * Runs the printer until the input says "quit" (or, without input, until the process ends). Lines read: paper_out, cover_open, paper_jam, busy,
     * clear (print errors); scan_busy, scan_adf, scan_clear; unreachable, reachable; refuse, accept; sleep, wake;
     * cancel; jobs.
     */
    public static void main(String[] args) throws IOException {
        if (System.getProperty("printer.log") == null) {
            System.setProperty("printer.log", "true");
        }
        StandInPrinter printer = start();
        System.err.println("[printer] identity: " + printer.identity());
        System.err.println("[printer] commands: paper_out cover_open paper_jam busy clear scan_busy scan_adf scan_clear"
                + " unreachable reachable refuse accept sleep wake cancel jobs quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Map<String, PrintError> printErrors = Map.of("paper_out", PrintError.PAPER_OUT, "cover_open",
                PrintError.COVER_OPEN, "paper_jam", PrintError.PAPER_JAM, "busy", PrintError.BUSY, "clear",
                PrintError.NONE);
        Map<String, ScanError> scanErrors = Map.of("scan_busy", ScanError.BUSY, "scan_adf", ScanError.ADF,
                "scan_clear", ScanError.NONE);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                stop();
                return;
            } else if (printErrors.containsKey(line)) {
                printer.setPrintError(printErrors.get(line));
            } else if (scanErrors.containsKey(line)) {
                printer.setScanError(scanErrors.get(line));
            } else if (line.equals("unreachable") || line.equals("reachable")) {
                printer.setUnreachable(line.equals("unreachable"));
            } else if (line.equals("refuse") || line.equals("accept")) {
                printer.setSessionsRefused(line.equals("refuse"));
            } else if (line.equals("sleep") || line.equals("wake")) {
                printer.setAsleep(line.equals("sleep"));
            } else if (line.equals("cancel")) {
                printer.cancelCurrentJob();
            } else if (line.equals("jobs")) {
                for (Job job : printer.jobs()) {
                    System.err.println("[printer] " + job + ", " + job.pages().size() + " page(s)");
                }
            } else if (!line.isEmpty()) {
                System.err.println("[printer] unknown command " + line);
            }
        }
        // no input (for example started in the background): run until the process is stopped
        try {
            printer.owner.join();
        } catch (InterruptedException e) {
            stop();
        }
    }
}
