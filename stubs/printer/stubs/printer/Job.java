/*
 * Stand-in for a network printer and scanner (a device these machines lack): one job it was given (StartJob ...
 * EndJob), with what it received for it, kept so that a test can check the bytes.
 */
package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Job {
    /** Where a job stands. */
    public enum State { ACTIVE, ENDED, CANCELLED, ABORTED }

    private final int id;
    private final String uuid;
    private final String service;
    private final Map<String, String> startParams;
    private State state = State.ACTIVE;
    private final List<String> commands = new ArrayList<>();
    private final List<byte[]> pages = new ArrayList<>();
    private final Map<String, String> configuration = new LinkedHashMap<>();
    /** Set once the printer has forgotten the job (EndJob, or its connection closed). */
    private boolean finished;
    /** Set when a SetConfiguration named paper or settings the printer lacks. */
    private boolean mismatch;
    /** The data of the SendData in progress, or null. */
    private ByteArrayOutputStream page;
    /** The owner, for its lock. */
    private final Object lock;

    Job(Object lock, int id, String uuid, String service, Map<String, String> startParams) {
        this.lock = lock;
        this.id = id;
        this.uuid = uuid;
        this.service = service;
        this.startParams = new LinkedHashMap<>(startParams);
    }

    public int id() {
        return id;
    }

    /** The job_uuid the StartJob carried, or null. */
    public String uuid() {
        return uuid;
    }

    /** "print" or "scan" (the StartJob's servicetype). */
    public String service() {
        return service;
    }

    /** The StartJob's parameters. */
    public Map<String, String> startParams() {
        return Collections.unmodifiableMap(startParams);
    }

    public State state() {
        synchronized (lock) {
            return state;
        }
    }

    /** The commands received for this job, as sent (CLSS XML, or BJL text), from its StartJob on. */
    public List<String> commands() {
        synchronized (lock) {
            return new ArrayList<>(commands);
        }
    }

    /**
     * The image data of each SendData of a print job (exactly as received), or the JPEG page sent for each scanned
     * page of a scan job.
     */
    public List<byte[]> pages() {
        synchronized (lock) {
            return new ArrayList<>(pages);
        }
    }

    /** The settings of the last accepted SetConfiguration (papersize, mediatype, ...). */
    public Map<String, String> configuration() {
        synchronized (lock) {
            return new LinkedHashMap<>(configuration);
        }
    }

    /** Pages completely received (the complete_impression of its status). */
    public int completeImpression() {
        synchronized (lock) {
            return pages.size();
        }
    }

    // ---- used by the printer, under its lock ----

    boolean active() {
        return state == State.ACTIVE;
    }

    void state(State state) {
        this.state = state;
        if (state != State.ACTIVE) {
            // a page still arriving is dropped
            page = null;
        }
    }

    void finish() {
        finished = true;
    }

    boolean finished() {
        return finished;
    }

    void command(String text) {
        commands.add(text);
    }

    void configure(Map<String, String> params, boolean accepted) {
        mismatch = !accepted;
        if (accepted) {
            configuration.clear();
            configuration.putAll(params);
            configuration.remove("jobID");
        }
    }

    boolean mismatch() {
        return mismatch;
    }

    void beginPage() {
        page = new ByteArrayOutputStream();
    }

    void pageData(byte[] bytes, int offset, int length) {
        if (page != null) {
            page.write(bytes, offset, length);
        }
    }

    void endPage() {
        if (page != null) {
            pages.add(page.toByteArray());
            page = null;
        }
    }

    void addPage(byte[] jpeg) {
        pages.add(jpeg);
    }

    @Override
    public String toString() {
        return service + " job " + id + " " + state();
    }
}
