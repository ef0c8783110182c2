/*
 * Runs a network scan on a background thread and reports progress and finished pages to a
 * JobCallback. start picks a socket from the job's assigned protocol, applies scan settings and
 * launches ScanThread. ScanThread connects, polls until the device is idle, opens a printer job,
 * and hands off to runScan, which drives the scanner opcodes page by page through sendCommand and
 * streams each page's data into a temporary file via readScanData and ScanFileWriter. Failures
 * travel as CommandException messages that run maps to state and substate pairs through
 * updateState. cancel only sets a volatile flag that every loop polls.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.job.scan;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.network.AdSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.DeviceSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.WakeLockHolder;
import jp.co.fenrovex.bsd.ad.sdk.extension.scan.settings.ScanSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandException;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.ResponseParser;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.ScannerCommand;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings;

/**
 * Represents a scan from a network printer.
 *
 */
public class ScanJob extends JobWorker {

    /**
     * Writes each scanned page to a temporary file in the save directory.
     *
     */
    private static class ScanFileWriter {

        /**
         * Names have one-second resolution; if a file with the resulting name already exists, open
         * fails with IOException rather than overwriting it.
         */
        private static final SimpleDateFormat DATE_FORMAT =
                new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH);

        /**
         * Hold the file from the most recent open call; finish works on these, so open and finish
         * must be called in pairs for one page at a time.
         */
        private String path;

        private File file;

        /**
         * Builds saveDir/SCN-<date>-<time>.tmp, creates it empty and returns a stream the caller
         * must hand back to finish.
         */
        public OutputStream open(String saveDir) throws IOException {
            String filename = "SCN-" + DATE_FORMAT.format(new Date());
            path = saveDir + "/" + filename + ".tmp";
            file = new File(path);
            // createNewFile returns false when the file already exists, so an existing file is
            // never reused.
            if (!file.createNewFile()) {
                Logger.error("");
                throw new IOException();
            }
            return new FileOutputStream(file);
        }

        /**
         * On failure the partial file is deleted before the stream is closed; the path is returned
         * even when success is false, and null only when closing throws.
         */
        public String finish(OutputStream os, boolean success) {
            if (!success && file != null && !file.delete()) {
                Logger.error("");
            }
            try {
                os.close();
            } catch (IOException e) {
                return null;
            }
            return path;
        }
    }

    /**
     * Command thread.
     *
     * Connects to the printer and executes the scan.
     *
     */
    private class ScanThread extends Thread {

        /**
         * Perform the entire scan, starting from processing device status
         * up until the page is downloaded to the device.
         *
         * This method also updates the job status depending on the progress
         * and returned errors.
         * @see ScanJob#updateState(int, int)
         */
        @Override
        public void run() {

            // The wake lock taken here is released only after the connection has been closed, near
            // the end of run.
            tracker.acquire(job.getContext(), "scan");

            // set once the connection to the printer has been opened
            boolean connected = false;
            // Set only for "network" failures; it suppresses endJob and is passed to
            // AdSocket.disconnect.
            boolean networkError = false;
            // Stays -1 until startJob returns a printer job ID; the finally block ends a job only
            // when this is positive.
            int cid = -1;
            try {
                setState(2);

                CountdownTimer timer;
                // A result of 0 means connected; -1 counts against the 60-second timer and ends
                // with "network" on expiry; any other nonzero value retries until cancelled.
                for (timer = new CountdownTimer(60000); ; ) {
                    if (cancelled) throw new CommandException("cancel");

                    int ret;
                    if (connection instanceof AdSocket) {
                        // AdSocket connects to port 8612 explicitly; the other socket type opens
                        // by address alone.
                        ret = ((AdSocket)connection).connect(job.getAddress(), 8612);
                    } else {
                        ret = connection.open(job.getAddress());
                    }
                    if (ret == 0) break;
                    if (ret == -1) {
                        if (timer.restartIfExpired()) {
                            throw new CommandException("network");
                        }
                    }
                    // The 500 ms pause is split into five 100 ms sleeps so a cancel is noticed
                    // within about 100 ms.
                    for (int i = 0; i < 5; ++i) {
                        if (cancelled) throw new CommandException("cancel");
                        NetUtils.sleepMillis(100);
                    }
                }
                connected = true;

                // Polls GETSTATUS until the device reports IDLE; a failed mode shift ends at once
                // with "network", while a device still busy after 60 seconds ends with
                // "checkprinter".
                for (timer = new CountdownTimer(60000); ; ) {

                    if (cancelled) throw new CommandException("cancel");

                    if (isScanAvailable(-1)) {
                        sendCommand(ScannerCommand.Opcode.GETSTATUS);
                        if (scannerCommand.getDeviceState() == ResponseParser.DeviceStatus.IDLE) {
                            break;
                        }
                    } else {
                        throw new CommandException("network");
                    }

                    if (timer.restartIfExpired()) {
                        throw new CommandException("checkprinter");
                    }

                    for (int i = 0; i < 5; ++i) {
                        if (cancelled) throw new CommandException("cancel");
                        NetUtils.sleepMillis(100);
                    }
                }

                // startJob returns -1 on any failure, so anything below 1 is treated as no job
                // opened.
                cid = startJob();
                if (cid < 1) {
                    throw new CommandException("network");
                }

                // Confirms that the newly opened job ID is in scan mode before any scanner opcode
                // is sent.
                if (!isScanAvailable(cid)) {
                    throw new CommandException("network");
                }

                runScan();
                setState(3);

            } catch (CommandException e) {
                // Each known message maps to state 7 with its own substate, except "cancel", which
                // maps to state 5; "fatal" and any other text from the device's error message fall
                // through to substate 8.
                String errstr = e.getMessage();
                if (errstr.equals("printercancel")) {
                    updateState(7, 104);
                } else if (errstr.equals("cancel")) {
                    setState(5);
                } else if (errstr.equals("overcount")) {
                    updateState(7, 101);
                } else if (errstr.equals("adf")) {
                    updateState(7, 102);
                } else if (errstr.equals("network")) {
                    updateState(7, 6);
                    networkError = true;
                } else if (errstr.equals("storage")) {
                    Logger.error("");
                    updateState(7, 105);
                } else if (errstr.equals("busy")) {
                    updateState(7, 1);
                } else if (errstr.equals("checkprinter")) {
                    updateState(7, 7);
                } else {
                    updateState(7, 8);
                }

            } catch (Exception e) {
                // Other exceptions, such as runtime failures from parsing, also end as state 7,
                // substate 8.
                Logger.error(e.toString());

                updateState(7, 8);

            } finally {
                // The printer job is ended whenever one was opened, unless the failure was a
                // network error, since the connection is then taken as unusable; endJob's result
                // is not checked.
                if (cid > 0) {
                    if (!networkError) {
                        endJob(cid);
                    }
                }
            }

            // The connection is closed only if it was opened; AdSocket is told whether the session
            // ended in a network error.
            if (connected) {
                if (connection instanceof AdSocket) {
                    ((AdSocket)connection).disconnect(networkError);
                } else {
                    connection.close();
                }
            }

            tracker.release();
            // Clears cancelled and the scan settings so the next start begins fresh.
            // applyScanSettings must run again before the next scan.
            resetState();
        }

        /**
         * Sends a CLSS start-job command, with 1 for collated jobs and 0 otherwise, reads one
         * response, and returns its job ID only when the response's operationID is 8; every
         * failure inside, including a write error, a null read or a non-numeric jobID, yields -1.
         */
        private int startJob() {

            int cid = -1;
            try {
                String cmd;
                if (job.isCollated()) {
                    cmd = commandMaker.getStartJob(2, 0, null, 1, "2", "1");
                } else {
                    cmd = commandMaker.getStartJob(2, 0, null, 0, "2", "1");
                }
                byte[] bytes = NetUtils.toBytes(cmd);
                if (bytes == null) throw new Exception();

                int rc = connection.write(bytes, 0, bytes.length);
                if (rc < 0) throw new Exception();

                NetUtils.sleepShort();

                byte[] response = connection.read();
                if (response == null) throw new Exception();

                CLSSResponseCommon obj = new CLSSResponseCommon(
                        new String(response, 0, response.length, "UTF-8"));
                if (obj.operationID == 8) {
                    // A non-numeric jobID throws NumberFormatException here, which the empty catch
                    // turns into -1.
                    cid = Integer.valueOf(obj.jobID);
                }
            } catch (Exception e) {
            }
            return cid;
        }

        /**
         * Check whether specified CID is associated with a scan.
         *
         * @param cid the CID to verify.
         * @return true if CID is for a scan job, false otherwise.
         */
        private boolean isScanAvailable(int cid) {
            try {
                String cmd;
                // With a positive cid the mode shift names that job; before a job exists a
                // single-space ID is sent instead.
                if (cid > 0) {
                    cmd = commandMaker.getModeShift(2, cid, "1");
                } else {
                    cmd = commandMaker.getModeShift(2, " ", "1");
                }
                byte[] bytes = NetUtils.toBytes(cmd);
                if (bytes == null) throw new Exception();

                int rc = connection.write(bytes, 0, bytes.length);
                if (rc < 0) throw new Exception();

                NetUtils.sleepShort();

                byte[] response = connection.read();
                if (response == null) throw new Exception();

                CLSSResponseCommon obj = new CLSSResponseCommon(
                        new String(response, 0, response.length, "UTF-8"));
                // The scan is available only if the response is operationID 22 and response,
                // ijoperationID and ijresponse are 1, 2 and 1; any exception also yields false.
                if (obj.operationID != 22) throw new Exception();
                return obj.response == 1 && obj.ijoperationID == 2 && obj.ijresponse == 1;

            } catch(Exception e) {
                return false;
            }
        }

        /**
         * Returns true only when the reply is operationID 10, echoes the same job ID and has
         * response 1.
         */
        private boolean endJob(int cid) {

            try {
                String cmd = commandMaker.getEndJob(2, cid);
                byte[] bytes = NetUtils.toBytes(cmd);
                if (bytes == null) throw new Exception();

                int rc = connection.write(bytes, 0, bytes.length);
                if (rc < 0) throw new Exception();

                NetUtils.sleepShort();

                byte[] response = connection.read();
                if (response == null) throw new Exception();

                CLSSResponseCommon obj = new CLSSResponseCommon(
                        new String(response, 0, response.length, "UTF-8"));
                if (obj.operationID != 10) return false;
                if (Integer.valueOf(obj.jobID) != cid) return false;
                return obj.response == 1;

            } catch(Exception e) {
                return false;
            }
        }
    }

    /**
     * Set by start and used by updateState for progress and by runScan for each finished page.
     */
    private JobCallback listener;

    /**
     * Replaced on every successful start by a socket chosen from the job's protocol.
     */
    private DeviceSocket connection;

    /**
     * Holds the parse results of the latest response (status, sizes, error text), so sendCommand
     * and readScanData must run on one thread in sequence.
     */
    private ScannerCommand scannerCommand = new ScannerCommand();

    private WakeLockHolder tracker = new WakeLockHolder();

    private ScanFileWriter fileWriter = new ScanFileWriter();

    private ScanThread worker = null;

    /**
     * Volatile because cancel writes it on the caller's thread while ScanThread reads it in every
     * loop.
     */
    private volatile boolean cancelled = false;

    /**
     * Set by buildInitParams in runScan; getMode returns null until then.
     */
    private CommandTypes.SourceType scanType = null;

    private CLSSMakeCommand commandMaker = new CLSSMakeCommand();

    /**
     * Main constructor.
     *
     * @param job the print job settings.
     */
    public ScanJob(PrintJob job) {
        super(job);
    }

    /**
     * Start a scan job on the specified printer.
     *
     * @return 0 if the scan thread was started, -1 otherwise.
     */
    @Override
    public int start(@NonNull JobCallback listener) {
        this.listener = listener;
        int protocol = job.getAssignedProtocol();
        // A new scan starts only when no worker thread is alive; the listener is replaced even
        // when -1 is returned.
        if (worker == null || !worker.isAlive()) {
            switch (protocol) {
                case 0:
                    connection = new AdSocket(2);
                    break;
                case 2:
                    connection = new CHMPSocket(CHMPSocket.TYPE_SCAN);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid protocol " + protocol);
            }
            // As written, applyScanSettings always returns true, so -1 comes only from a worker
            // that is still alive.
            if (applyScanSettings(job.getPrinter())) {
                worker = new ScanThread();
                worker.start();
                return 0;
            }
        }
        return -1;
    }

    /**
     * Once cancelled, states 1, 3, 5, 6 and 7 are recorded as 5 and any other state as 4, each
     * with substate 0; for example a network error reported as (7, 6) after a cancel becomes (5,
     * 0). The listener hears only the state, and only when the state or substate changed.
     */
    @Override
    protected synchronized void updateState(int state, int substate) {
        int oldState = getState();
        int oldSubstate = getSubstate();

        if (cancelled) {
            switch (state) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
                state = 5;
                substate = 0;
                break;
            default:
                state = 4;
                substate = 0;
                break;
            }
        }

        super.updateState(state, substate);

        if (listener != null) {
            if (state != oldState || substate != oldSubstate) {
                listener.onProgress(state);
            }
        }
    }

    /**
     * Configure the target printer.
     *
     * @param printer the printer to configure.
     * @return true if configuration was successful, false otherwise.
     */
    boolean applyScanSettings(PrintSettings printer) {
        // The settings come from the printer and the job's copy count; the job's settings are
        // cleared again by resetState after each run.
        ScanSettings scanDefaults = new ScanSettings(printer, job.getCopies());
        scannerCommand.setScanSettings(scanDefaults);

        return true;
    }

    /**
     * Bit 0x08 marks the end of a page and bit 0x10 the end of the job; a status of 0x18 sets
     * both.
     */
    private boolean isPageEnd(int status) {
        return (status & 0x08) == 8;
    }

    private boolean isJobEnd(int status) {
        return (status & 0x10) == 16;
    }

    /**
     * Repeats RID requests until a response carries the page-end bit, and returns whether the
     * job-end bit was set too. Each response starts with a 16-byte header followed by the data,
     * whose size comes from the parsed response.
     */
    private boolean readScanData(OutputStream os) throws CommandException {

        // 360 retries at 500 ms each give the device about three minutes of busy replies.
        final int MAX_BUSY_RETRIES = 360;

        byte[] cmd = scannerCommand.getCommandBytes(ScannerCommand.Opcode.RID);
        if (cmd == null) throw new CommandException("fatal");

        int busyCount;
        int totalSize;
        // Cancellation is checked only at the top of each request, and ends the loop with a
        // "cancel" exception.
        for (busyCount = 0; !cancelled; ) {

            if (connection.write(cmd, 0, cmd.length) < 0) {
                Logger.error("");
                throw new CommandException("network");
            }

            byte[] response = connection.read();
            if (response == null) {
                Logger.error("");
                throw new CommandException("network");
            }
            totalSize = response.length;

            ResponseParser.ResultCode ret = scannerCommand.parseResponse(
                    ScannerCommand.Opcode.RID, response, response.length);
            if (ret != ResponseParser.ResultCode.OK) {
                if (ret == ResponseParser.ResultCode.BUSY) {
                    // Only PC_SCANNING and RETRY count as temporary; any other busy state ends the
                    // scan as a network error.
                    ResponseParser.DeviceStatus devStatus = scannerCommand.getDeviceStatus();
                    if (devStatus == ResponseParser.DeviceStatus.PC_SCANNING ||
                            devStatus == ResponseParser.DeviceStatus.RETRY) {
                        if (++busyCount >= MAX_BUSY_RETRIES) {
                            Logger.error("");
                            throw new CommandException("network");
                        }
                        NetUtils.sleepMillis(500);
                        continue;
                    } else {
                        Logger.error("");
                        throw new CommandException("network");
                    }
                } else if (ret == ResponseParser.ResultCode.NG) {
                    // GETERROR loads the device's error text into scannerCommand; that text
                    // becomes the message run maps, such as "adf" or "printercancel".
                    sendCommand(ScannerCommand.Opcode.GETERROR);
                    throw new CommandException(scannerCommand.getErrorMessage());
                } else {
                    throw new CommandException("fatal");
                }
            }

            int size = (int)scannerCommand.getDataSize();
            int scanStatus = scannerCommand.getSubStatus();

            // Reads until at least size + 16 bytes have arrived and then writes only the payload;
            // for size 1000 and a first read of 600 bytes, reads continue until 1016 bytes are
            // held, and bytes past that are not written.
            if (size != 0) {
                for (; totalSize < size + 16; ) {
                    byte[] tmpData = connection.read();
                    if (tmpData == null) {
                        Logger.error("");
                        throw new CommandException("network");
                    }

                    response = NetUtils.concatBytes(response, tmpData, tmpData.length);
                    totalSize += tmpData.length;
                }

                try {
                    os.write(response, 16, size);
                } catch(IOException e) {
                    throw new CommandException("storage");
                }

                if (isPageEnd(scanStatus)) {
                    return isJobEnd(scanStatus);
                }

                // Any response that is accepted resets the busy count, so the limit applies only
                // to consecutive busy replies.
                busyCount = 0;

            } else {
                if (isPageEnd(scanStatus)) {
                    return isJobEnd(scanStatus);
                }

                // An empty response that is not a page end means the data is not ready yet, so the
                // next poll follows after 50 ms.
                NetUtils.sleepMillis(50);

                busyCount = 0;
            }
        }

        throw new CommandException("cancel");
    }

    /**
     * Runs S2H and GETSTATUS once, then for each page SETPARAMS, STARTSCAN, GETCALIBRATION until
     * shading is SCANNING, GETSCANLINE and a data read. Each finished page is reported with its
     * path, 1-based number and whether it is the last. If getMaxPages pages pass without a job
     * end, including when it is zero or less, the result is "overcount".
     */
    private void runScan() throws CommandException {

        OutputStream os = null;

        // set when the scan ends abnormally and the scanner should be told to stop
        boolean sendStop = false;
        try {
            sendCommand(ScannerCommand.Opcode.S2H);
            sendCommand(ScannerCommand.Opcode.GETSTATUS);

            scanType = scannerCommand.buildInitParams(job.isGrayscale());
            int pageCount = job.getMaxPages();

            ScannerCommand.ShadingState shadingState = ScannerCommand.ShadingState.SCANNING;
            for (int i = 0; i < pageCount; i++) {
                sendCommand(ScannerCommand.Opcode.SETPARAMS);
                sendCommand(ScannerCommand.Opcode.STARTSCAN);

                // Polls every 100 ms with no limit or cancel check until the shading state reads
                // SCANNING.
                for (; ; ) {
                    sendCommand(ScannerCommand.Opcode.GETCALIBRATION);
                    shadingState = scannerCommand.getShadingState();
                    if (shadingState != ScannerCommand.ShadingState.SCANNING) {
                        NetUtils.sleepMillis(100);
                    } else {
                        break;
                    }
                }
                sendCommand(ScannerCommand.Opcode.GETSCANLINE);
                // os stays non-null until finish succeeds, so the finally block can delete a page
                // whose read failed.
                os = fileWriter.open(job.getSaveDir());

                boolean end = readScanData(os);

                // The path may be null if closing the stream failed, and is passed to the listener
                // as it is.
                String path = fileWriter.finish(os, true);
                os = null;

                // A BOOK source always yields a single page, so its first page is reported as the
                // last.
                listener.onComplete(path, i + 1, end || (scanType == CommandTypes.SourceType.BOOK));

                if ((scanType == CommandTypes.SourceType.BOOK) || end) {
                    try {
                        // STOP after a normal end is best effort, since the pages have already
                        // been delivered.
                        sendCommand(ScannerCommand.Opcode.STOP);
                    } catch (CommandException ignored) {
                    }
                    return;
                }
            }

            throw new CommandException("overcount");

        } catch (IOException e) {
            // The IOException comes from creating the page file, and is reported as "storage".
            sendStop = true;
            throw new CommandException("storage");
        } catch (CommandException e) {
            sendStop = true;
            // the scanner cannot be reached after a network error
            if (e.getMessage().equals("network")) {
                sendStop = false;
            }
            throw e;
        } catch (RuntimeException | Error e) {
            sendStop = true;
            throw e;
        } finally {
            // A page still open here was interrupted, so its temporary file is closed and deleted.
            if (os != null) {
                fileWriter.finish(os, false);
            }

            if (sendStop) {
                try {
                    sendCommand(ScannerCommand.Opcode.STOP);
                } catch (CommandException ignored) {
                }
            }
        }
    }

    /**
     * Sends one opcode and reads one reply, and repeats only while the device answers busy with
     * PC_SCANNING or RETRY, up to 360 times at 500 ms. OK returns, ERROR or an unknown result
     * throws "fatal", NG throws the device's error text, and any other busy state throws "busy".
     */
    private void sendCommand(ScannerCommand.Opcode cmd) throws CommandException {

        final int MAX_BUSY_RETRIES = 360;

        byte[] bytes;
        bytes = scannerCommand.getCommandBytes(cmd);
        if (bytes == null) {
            Logger.error("");
            throw new CommandException("fatal");
        }

        int retryCount;
        for (retryCount = 0; ; ) {
            int rc;
            rc = connection.write(bytes, 0, bytes.length);
            if (rc < 0) throw new CommandException("network");

            NetUtils.sleepShort();

            byte[] response = connection.read();
            if (response == null) throw new CommandException("network");

            ResponseParser.ResultCode ret = scannerCommand.parseResponse(cmd, response, response.length);
            if (ret == ResponseParser.ResultCode.OK) {
                break;
            } else if(cmd == ScannerCommand.Opcode.GETERROR) {
                throw new CommandException("fatal");
            } else if (ret == ResponseParser.ResultCode.ERROR) {
                throw new CommandException("fatal");
            } else if (ret == ResponseParser.ResultCode.NG) {
                sendCommand(ScannerCommand.Opcode.GETERROR);
                throw new CommandException(scannerCommand.getErrorMessage());
            } else if (ret == ResponseParser.ResultCode.BUSY) {
                ResponseParser.DeviceStatus devStatus = scannerCommand.getDeviceStatus();
                if (devStatus == ResponseParser.DeviceStatus.PC_SCANNING ||
                        devStatus == ResponseParser.DeviceStatus.RETRY) {
                    ++retryCount;
                    if (retryCount >= MAX_BUSY_RETRIES) {
                        throw new CommandException("network");
                    }
                    NetUtils.sleepMillis(500);
                } else {
                    throw new CommandException("busy");
                }
            } else {
                throw new CommandException("fatal");
            }
        }
    }

    /**
     * Cancel the scan.
     */
    @Override
    public int cancel() {
        // Only sets the flag; ScanThread notices it at its next check and settles the final state
        // itself.
        cancelled = true;
        return 0;
    }

    @Override
    public CommandTypes.SourceType getMode() {
        return scanType;
    }

    /**
     * Restore state variables.
     */
    void resetState() {
        // Without settings, the next start must call applyScanSettings again, which start does
        // before launching a thread.
        scannerCommand.setScanSettings(null);
        cancelled = false;
    }
}
