/*
 * Drives one print job over a socket to a printer that speaks the CLSS command protocol, reporting
 * progress through a PrintListener. start launches a PrintThread, and only one task per process
 * may run at a time. That thread connects, runs a preparatory job unless the job is a preview,
 * then for each copy and enabled source starts a printer job, configures it, streams page bytes
 * and ends it. Every exchange writes a command, sleeps, reads responses, and passes status replies
 * to handleResponse, which turns the printer's status detail into the task's state and code. The
 * volatile aborted flag is set by cancel or by any failure and is polled by every loop, so work
 * stops at the next check. setStateAndCode rewrites states once cancel was requested and tells the
 * listener of changes.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.encoding.Charsets;
import jp.co.fenrovex.bsd.ad.sdk.core.network.AdSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.WakeLockHolder;

public class PrintTask extends ProtocolHandler {
    /**
     * The job being printed, which supplies the files, settings, address, name and limits used by
     * every step.
     */
    private PrintJob2 job2;
    private PrintListener listener;

    /**
     * Detail from the last status 3 or 4; awaitJobStatus and the SETCONFIG check in sendCommand
     * read it.
     */
    private int statusDetail;
    private Context context;
    /**
     * Set by cancel or by any failure, and polled by every loop; volatile so the print thread sees
     * a cancel made on another thread.
     */
    private volatile boolean aborted = false;
    /**
     * Set only by cancel; it makes setStateAndCode report cancel states and makes the thread end
     * in state 5.
     */
    private boolean cancelRequested = false;
    /**
     * Pages finished so far, passed to onPageDone after each job.
     */
    private int pageCount = 0;
    /**
     * Static, so it is shared by all instances and only one task can print at a time in the
     * process.
     */
    private static AtomicBoolean running = new AtomicBoolean();
    private String supportCodeId = null;
    /**
     * Keeps the device awake while PrintThread runs.
     */
    private WakeLockHolder session = new WakeLockHolder();
    private CLSSMakeCommand commandBuilder = new CLSSMakeCommand();

    /**
     * The context comes from the job and is used for content resolution and the wake lock.
     */
    protected PrintTask(PrintJob2 printJob) {
        super(printJob);
        this.job2 = printJob;
        this.context = printJob.getContext();
    }

    /**
     * Returns 1 when the caller may stop waiting, -1 when statusDetail is 2, and 0 otherwise,
     * including a null response, another job's id, an unparsable status or response value 2.
     * Status 6 returns 1 but also calls cancel, which marks the task aborted and cancelled.
     */
    private int handleResponse(int jobId, CLSSResponseCommon response, String responseText) {
        int i = 0;

        // Without a response or a job id the result stays 0, so callers keep reading.
        if ((response != null) && (response.jobID != null)) {
            try {
                // A negative job id accepts the status of any job
                if (Integer.valueOf(response.jobID).intValue() != jobId && jobId >= 0) {
                    return i;
                }
            } catch (Exception e) {
            }

            // An unparsable job id is not treated as a mismatch, so the text is still parsed as a
            // status.
            CLSSStatusResponsePrint statusResponsePrintX;
            try {
                statusResponsePrintX = new CLSSStatusResponsePrint(responseText);
            } catch (CLSS_Exception e) {
                Logger.error("");
                statusResponsePrintX = null;
            }

            if (statusResponsePrintX != null) {
                // Stored before the response value is checked, so getErrorMessage reports the
                // latest support code even from a status that is otherwise ignored.
                this.supportCodeId = statusResponsePrintX.support_codeID;
                int status = statusResponsePrintX.status;
                if (response.response != 2)
                {
                    if (status == 6) {
                        cancel();
                        i = 1;
                    } else if ((status == 3) || (status == 4)) {
                        this.statusDetail = statusResponsePrintX.statusDetail;
                        switch (this.statusDetail) {
                            case 1:
                                setStateAndCode(6, 7);
                                break;
                            case 2:
                                setStateAndCode(7, 3);
                                i = -1;
                                break;
                            case 3:
                                setStateAndCode(6, 4);
                                break;
                            case 4:
                                setStateAndCode(6, 2);
                                break;
                            case 6:
                                setStateAndCode(6, 1);
                                break;
                            // Detail 65535 is treated as ordinary progress: state 2, and the
                            // result stays 0.
                            case 65535:
                                setState(2);
                                break;
                            default:
                                setStateAndCode(6, 7);
                                break;
                        }
                    } else {
                        // Any other status counts as printing going on: state 2, and callers may
                        // stop waiting.
                        setState(2);
                        i = 1;
                    }
                }
            }
        }
        return i;
    }

    /**
     * Streams one data source as page data inside job jobId. It first finds the byte size, which
     * sendJpegPage must announce before the data, and then writes the bytes. A failure while
     * preparing waits up to five seconds, leaves the state as it is and returns. A failure while
     * sending sets aborted, and also sets state 7 with code 6 unless the stop came from aborted.
     */
    private void sendPage(AdSocket socket, int jobId, PrintDataSource dataSource)
    {
        CipherInputStream cipherStream = null;

        InputStream inputStream = null;
        int size;
        int stopped;
        try {
            if (dataSource.getSource().equals(""))
            {
                // An empty source is sent as a blank white image
                Bitmap blankBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                blankBitmap.eraseColor(Color.argb(255, 255, 255, 255));
                // The buffer holds height times row bytes; at four bytes per ARGB_8888 pixel that
                // is typically 100 × 400 = 40,000 bytes, which becomes size.
                ByteBuffer pixelBuffer = ByteBuffer.allocate(blankBitmap.getHeight() * blankBitmap.getRowBytes());
                blankBitmap.copyPixelsToBuffer(pixelBuffer);
                inputStream = new ByteArrayInputStream(pixelBuffer.array());
                size = inputStream.available();

            } else {
                ContentResolver resolver = this.context.getContentResolver();
                Uri uri = Uri.parse(dataSource.getSource());
                // openInputStream may give null, which is thrown as an exception so the catch
                // below closes whatever was opened.
                inputStream = resolver.openInputStream(uri);
                if (inputStream == null) {
                    Logger.error("");
                    throw new Exception("");
                }
                if (dataSource.hasDecryption()) {
                    cipherStream = dataSource.getDecryptor().decrypt(inputStream, dataSource);
                    if (cipherStream == null) {
                        Logger.error("");
                        throw new Exception("");
                    }
                    // The decrypted size is only known after reading the stream once, so it is opened again afterwards
                    size = 0;
                    // Counts one byte per read call, so size is the decrypted length, which need
                    // not equal the stored length.
                    while (cipherStream.read() > -1) {
                        size++;
                    }
                    // Both streams are closed before the second opening, so each pass has its own
                    // pair.
                    cipherStream.close();
                    inputStream.close();
                    inputStream = resolver.openInputStream(uri);

                    if (inputStream == null) {
                        Logger.error("");
                        throw new Exception("");
                    }
                    cipherStream = dataSource.getDecryptor().decrypt(inputStream, dataSource);
                    if (cipherStream == null) {
                        Logger.error("");
                        throw new Exception("");
                    }

                } else {
                    // The full length is only known after reading the stream once, so it is opened again afterwards
                    size = 0;
                    // Counts in 4096-byte chunks; e.g. a 10,000-byte file gives 4096 + 4096 +
                    // 1808.
                    byte[] countBuffer = new byte[4096];
                    int count;
                    while ((count = inputStream.read(countBuffer)) > -1) {
                        size += count;
                    }
                    inputStream.close();
                    inputStream = resolver.openInputStream(uri);
                    if (inputStream == null) {
                        Logger.error("");
                        throw new Exception("");
                    }
                }
            }
            // stopped marks a send loop left because of aborted, so the catch below does not
            // overwrite the state set by whatever aborted the task.
            stopped = 0;

        } catch (Exception e) {
            Logger.error(e.toString());

            if (cipherStream != null) {
                try {
                    cipherStream.close();
                } catch (Exception closeException) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception closeException) {
                }
            }
            // Waits up to 50 × 100 ms = 5 s, ending early on abort, before returning to sendPages.
            for (int j = 0; j < 50; j++) {
                if (this.aborted) {
                    break;
                }
                NetUtils.sleepMillis(100);
            }
            return;
        }

        try {
            // The send-data command must be fully written before any page bytes; a false result is
            // turned into a send failure.
            if (!sendJpegPage(socket, jobId, size)) {
                Logger.error("");
                throw new Exception();
            }
            byte[] buffer = new byte[4096];
            // statusTimer spaces the status checks by its 4000 value, and yieldTimer adds a short
            // sleep each time its 1000 value runs out.
            CountdownTimer statusTimer = new CountdownTimer(4000);
            CountdownTimer yieldTimer = new CountdownTimer(1000);
            int sent = 0;
            while (true) {
                if (this.aborted) {
                    stopped = 1;
                    throw new Exception();
                }
                if (yieldTimer.restartIfExpired()) {
                    NetUtils.sleepShort();
                }
                int read;
                // Bytes come from the decrypting stream when one is set, and from the plain stream
                // otherwise.
                if (cipherStream == null) {
                    read = inputStream.read(buffer);
                } else {
                    read = cipherStream.read(buffer);
                }
                // A result below 1 ends the page.
                if (read < 1) {
                    break;
                }
                int offset = 0;
                // socket.write may take fewer bytes than offered, so the chunk is written again
                // from offset until all bytes read are out.
                do {
                    int written = socket.write(buffer, offset, read - offset);
                    if (written < 0) {
                        Logger.error("");
                        throw new Exception();
                    }
                    offset = written + offset;
                    // Periodically wait for a printer status that allows sending to go on
                    if (statusTimer.restartIfExpired()) {
                        // failed becomes 1 once handleResponse reports detail 2; later responses
                        // are still read but not parsed, so only abort or a null read ends this
                        // wait.
                        int failed = 0;
                        while (true) {
                            if (this.aborted) {
                                stopped = 1;
                                throw new Exception();
                            }
                            byte[] responseBytes = socket.read();
                            if (responseBytes == null) {
                                Logger.error("");
                                throw new Exception();
                            }
                            if (failed == 0) {
                                String responseChunk = new String(responseBytes, 0, responseBytes.length, "UTF-8");
                                int result = handleResponse(jobId, new CLSSResponseCommon(responseChunk), responseChunk);
                                if (result == -1) {
                                    failed = 1;
                                }
                                // Result 1 restarts the status timer and resumes writing; result 0
                                // sleeps 500 ms and reads again.
                                if (result == 1) {
                                    statusTimer.restart(4000L);
                                    break;
                                }
                            }
                            NetUtils.sleepMillis(500);
                        }
                    }
                } while (offset < read);
                sent += read;
            }
        } catch (Exception e) {
            // Every failure, abort exits included, leaves aborted set so sendPages stops; only
            // failures not caused by aborted set state 7 with code 6.
            if (stopped == 0) {
                setStateAndCode(7, 6);
            }
            this.aborted = true;
        } finally
        {
            // Closing both streams in finally covers the normal end, a failure and an abort.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (cipherStream != null) {
                    cipherStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends every copy of every enabled source, one printer job per page or per pair of pages.
     * Sources are walked from the last index down to 0, and in paired mode each job sends
     * sources[i] and then sources[i-1]. Example with four sources and two copies: jobs for indices
     * 3 and 2, then 1 and 0, all repeated once, so onPageDone reports 1 to 4.
     */
    private void sendPages(AdSocket socket, List<PrintDataSource> sources, int jobId)
    {
        // Two data sources go into one job unless the value is 1 or 65535
        boolean singleSource = jobId == 1 || jobId == 65535;

        List<PrintDataSource> dataSources = this.job2.getFiles();


        // An odd count gets a blank source appended, which sendPage turns into a white image, so
        // the last page has a partner.
        if ((dataSources.size() % 2 == 1) && !singleSource) {
            dataSources.add(new PrintDataSource(""));
        }

        try {
            for (int count = this.job2.getSettings().getCopies(); count > 0; count--) {

                // i moves only when a job is sent; a disabled source keeps the same index, and the
                // loop sleeps until it is enabled or the task is aborted.
                for (int i = sources.size() - 1; i >= 0; ) {
                    int index;
                    if (this.aborted) {
                        return;
                    }

                    if (sources.get(i).isEnabled()) {
                       // startJob returns the printer's job id, and anything below 1 means no job
                       // was started and ends all sending.
                       index = startJob(socket, this.job2.getPageLimit(), this.job2.getTimeout());
                       if (index < 1) {
                           throw new CLSS_Exception();
                       }
                       if (this.aborted) {
                           return;
                       }
                       // Preview jobs skipped initializePrinter, so each job gets its own
                       // SETTIME_IVEC time setting instead.
                       if (this.job2.isPreview()) {
                           sendCommand(socket, Step.SETTIME_IVEC, index);
                       }
                       if (this.aborted) {
                           return;
                       }
                       sendCommand(socket, Step.SETCONFIG, index);
                       if (this.aborted) {
                           return;
                       }
                       // sendPage reports failure only through aborted, hence the check after it.
                       sendPage(socket, index, sources.get(i));
                       if (this.aborted) {
                           return;
                       }

                        if (!singleSource) {
                            // pause gives the printer up to one second between the pages of a pair
                            // and is cut short by abort.
                            pause();
                            i--;
                            sendPage(socket, index, sources.get(i));
                        }


                       if (this.aborted) {
                           return;
                       }
                       pause();
                       // The count rises after endJob returns whether or not it succeeded; a
                       // failed endJob sets aborted, which stops the loop at its next check.
                       endJob(socket, index);
                       this.pageCount = (1 + this.pageCount);
                       this.listener.onPageDone(this.pageCount);
                        i--;
                   } else {
                       NetUtils.sleepShort();
                       if (this.aborted) {
                           return;
                       }
                   }
               }
           }
       } catch (CLSS_Exception e) {
            Logger.error("");
            // Code 5 comes from the SETCONFIG check in sendCommand and is kept; other failures
            // become state 7 with code 6.
            if (getCode() != 5) {
                setStateAndCode(7, 6);
            }
            this.aborted = true;
        }
    }

    /**
     * Runs one preparatory job: start it, then MODESHIFT, SETTIME with the device's local time,
     * and ENDJOB, each waiting for its reply. Returns true on success. On failure it sets aborted
     * and returns false, and it sets state 7 with code 6 unless the task was already aborted.
     */
    private boolean initializePrinter(AdSocket socket) {
        boolean i = true;

        int stopped = 0;
        try {
            if (this.aborted) {
                stopped = 1;
                throw new CLSS_Exception();
            }

            int jobId = startJob(socket, this.job2.getPageLimit(), this.job2.getTimeout());
            if (jobId < 1) {
                Logger.error("");
                throw new CLSS_Exception();
            }
            sendCommand(socket, Step.MODESHIFT, jobId);
            sendCommand(socket, Step.SETTIME, jobId);
            sendCommand(socket, Step.ENDJOB, jobId);
        } catch (CLSS_Exception e) {
            if (stopped == 0) {
                setStateAndCode(7, 6);
            }
            this.aborted = true;
            i = false;
        }
        return i;
    }

    /**
     * Frames a text command between the fixed BJL header and footer, giving 16 + command bytes +
     * 7; e.g. a 40-byte command gives 63 bytes. Returns null when NetUtils.toBytes fails or gives
     * null, and sendCommand turns that null into a CLSS_Exception.
     */
    private byte[] wrapCommand(String command) {
        // BJL framing: escape sequence followed by "BJLSTART\n"
        byte[] header = { 27, 91, 75, 2, 0, 0, 31, 66, 74, 76, 83, 84, 65, 82, 84, 10 };

        // "BJLEND\n"
        byte[] footer = { 66, 74, 76, 69, 78, 68, 10 };

        byte[] commandBytes = null;
        try {
            commandBytes = NetUtils.toBytes(command);
            if (commandBytes == null) {
                throw new Exception();
            }
        } catch (Exception exception) {
            return null;
        }
        byte[] wrappedCommand = new byte[header.length + footer.length + commandBytes.length];

        if (wrappedCommand != null) {
            System.arraycopy(header, 0, wrappedCommand, 0, header.length);
            System.arraycopy(commandBytes, 0, wrappedCommand, header.length, commandBytes.length);

            System.arraycopy(footer, 0, wrappedCommand, header.length + commandBytes.length, footer.length);
        }

        return wrappedCommand;
    }

    /**
     * <p><b>CLSSCommand:</b></p>
     * EndJob
     * <p/>
     * <p><b>CLSSResponseCommon:</b></p>
     * EndJob
     * <p/>
     * <p><b>CLSSNotificationStatus:</b></p>
     */
    private void endJob(AdSocket socket, int jobId) {
        boolean stopped = false;
        try {
            // A pending status is read first; if it reports detail 2 or the task aborts,
            // awaitJobStatus throws unchecked and the catch below treats it as a failure.
            awaitJobStatus(socket, jobId);
            if (aborted) {
                stopped = true;
                throw new Exception();
            }
            byte[] commandBytes = NetUtils.toBytes(
                commandBuilder.getEndJob(0, jobId));

            if (commandBytes == null) {
                throw new Exception();
            }
            int offset = 0;
            // Until the command is fully written, each pass sleeps 500 ms and goes on only while
            // the socket still returns data; a null read ends in failure.
            do {
                int len = socket.write(commandBytes,
                        offset, commandBytes.length - offset);
                if (len < 0) {
                    throw new Exception();
                }
                if (aborted) {
                    stopped = true;
                    throw new Exception();
                }
                offset += len;
                // Once all bytes are out, responses are read until the matching EndJob reply
                // arrives: operation 10, this job id and response 1.
                if (offset >= commandBytes.length) {
                    boolean failed = false;
                    while (!aborted) {
                        byte[] responseBytes = socket.read();
                        if (responseBytes == null) {
                            throw new Exception();
                        }
                        String responseChunk = new String(responseBytes, 0, responseBytes.length, "UTF-8");
                        CLSSResponseCommon response = new CLSSResponseCommon(responseChunk);
                        if (response != null) {
                            if (response.operationID == 10) {
                                try {
                                    if (Integer.valueOf(response.jobID).intValue() == jobId
                                            && response.response == 1) {
                                        // A normal reply returns with no state change. If a status
                                        // had reported detail 2, the reply triggers cancel
                                        // instead, so the loop exits through aborted with stopped
                                        // set and no failure state.
                                        if (!failed) {
                                            return;
                                        }
                                        cancel();
                                    }
                                } catch (Exception e) {
                                }
                            } else if (response.operationID == 14
                                    && -1 == handleResponse(jobId, response, responseChunk)) {
                                failed = true;
                            }
                        }
                        NetUtils.sleepMillis(500);
                    }
                    stopped = true;
                    throw new Exception();
                }
                NetUtils.sleepMillis(500);
            } while (socket.read() != null);
            throw new Exception();
        } catch (Exception e) {
        }
        // Every path reaching here is a failure or an abort, so aborted is set either way and
        // callers stop.
        if (!stopped) {
            setStateAndCode(7, 6);
        }
        aborted = true;
    }

    /**
     * Writes the send-data command announcing dataSize bytes for jobId and returns true as soon as
     * it is fully written. With copies equal to 2 it uses the JPEG variant, otherwise the JPEGPAGE
     * variant. Between partial writes it reads one response. A status reporting detail 2 returns
     * false, as do a write error, a null read and an abort.
     */
    private boolean sendJpegPage(AdSocket socket, int jobId, int dataSize)
    {
        boolean res = false;
        try {
            String jobStrX = this.job2.getCopies() == 2 ? this.commandBuilder.getSendDataJPEG(jobId, dataSize) : this.commandBuilder.getSendDataJPEGPAGE(jobId, dataSize);

            byte[] commandBytes = NetUtils.toBytes(jobStrX);
            if (commandBytes == null) {
                throw new Exception();
            }
            int offset = 0;
            String str;
            CLSSResponseCommon response;
            do {
                int written = socket.write(commandBytes, offset, commandBytes.length - offset);

                if (written < 0) {
                    Logger.error("");
                    throw new Exception();
                }
                if (this.aborted) {
                    throw new Exception();
                }
                offset += written;
                if (offset >= commandBytes.length) {
                    return true;
                }
                NetUtils.sleepMillis(500);
                byte[] responseBytes = socket.read();
                if (responseBytes == null) {
                    Logger.error("");
                    throw new Exception();
                }
                str = new String(responseBytes, 0, responseBytes.length, "UTF-8");
                response = new CLSSResponseCommon(str);
            } while ((response == null) || (response.operationID != 14)
                    || (-1 != handleResponse(jobId, response, str)));
            throw new Exception();

        } catch (Exception e) {
            Logger.error(e.toString());

        }
        return res;
    }

    /**
     * Sleeps up to 10 × 100 ms = 1 s and returns early once aborted is set, so a cancel is not
     * held up.
     */
    private void pause() {
        for (int i = 0; i < 10; i++) {
            if (this.aborted) {
                break;
            }
            NetUtils.sleepMillis(100);
        }
    }

    /**
     * Builds the BJL-framed SETTIME body of two newline-ended lines, the mode and the current
     * time; it is null when wrapCommand fails.
     */
    private byte[] buildSetTimeCommand() {
        return wrapCommand("ControlMode=Common\nSetTime=" + formatTimestamp() + "\n");
    }

    /**
     * Formats the current time as 14 digits, from year to second, in the device's default time
     * zone; SimpleDateFormat is not thread-safe, so a fresh one per call keeps calls independent.
     */
    private String formatTimestamp()
    {
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(now);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int cancel() {
        // Only sets flags: running loops see aborted at their next check, and from now on
        // cancelRequested makes setStateAndCode report cancel states. Always returns 0.
        this.aborted = true;
        this.cancelRequested = true;
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int start(PrintListener printListener) {
        // Starts only from state 1 and when no PrintTask in the process is running. compareAndSet
        // claims the static flag atomically, so of two racing calls only one gets 0.
        // PrintThread.run releases the claim at its end.
        if ((getState() == 1) && running.compareAndSet(false, true))
        {
            this.listener = printListener;
            new PrintThread().start();
            return 0;
        }
        return -1;
    }

    /**
     * In sendCommand, the step selects the command that is built and the reply operation that ends
     * the wait.
     */
    public enum Step {
        MODESHIFT, ENDJOB, SETTIME, SETCONFIG, SETTIME_IVEC
    }

    /**
     * Runs the whole job on its own thread, then releases the socket, the wake lock and the static
     * running flag.
     */
    private class PrintThread extends Thread {
        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            AdSocket socket = null;

            // The wake lock is held from connecting until the end of run.
            PrintTask.this.session.acquire(PrintTask.this.context, "print");
            try {
                try {
                    // With abort false, openConnection keeps retrying until it connects or the
                    // task is aborted.
                    socket = PrintTask.this.openConnection(PrintTask.this.job2.getAddress(), false);
                    // Jobs with isPreview skip the preparatory job and use SETTIME_IVEC per page
                    // instead.
                    if (!PrintTask.this.job2.isPreview() && !PrintTask.this.initializePrinter(socket)) {
                        Logger.error("");
                        throw new Exception();
                    }
                    if (PrintTask.this.aborted) {
                        throw new Exception();
                    }
                    // State 2 marks printing; the duplex mode is passed as the third argument of
                    // sendPages and decides whether pages are sent singly or in pairs.
                    PrintTask.this.setState(2);
                    PrintTask.this.sendPages(socket, PrintTask.this.job2.getFiles(), PrintTask.this.job2.getSettings().getDuplexMode());
                    // Code 6 marks a failure already recorded, e.g. state 7 with code 6, so the
                    // final state is left alone; otherwise a clean run ends in 3 and a cancelled
                    // one in 5.
                    if (PrintTask.this.getCode() != 6) {
                        if ((!PrintTask.this.aborted) && (!PrintTask.this.cancelRequested)) {
                            PrintTask.this.setState(3);
                        } else if (PrintTask.this.cancelRequested)
                        {
                            PrintTask.this.setState(5);
                        }
                    }
                } catch (Exception e) {
                    // Failures that did not come through aborted are recorded here; aborted paths
                    // already set their own state.
                    if (!PrintTask.this.aborted) {
                        PrintTask.this.setStateAndCode(7, 6);
                    }
                }

            } finally
            {
                if (socket != null) {
                    // After an abort a keep-alive is sent and, if that succeeds, 500 ms pass
                    // before closing.
                    if ((PrintTask.this.aborted) && (socket.sendKeepAlive())) {
                        NetUtils.sleepMillis(500);
                    }
                    socket.close();
                }
            }
            PrintTask.this.session.release();
            // A cancelled run ends in state 5, whatever happened above.
            if (PrintTask.this.cancelRequested) {
                PrintTask.this.setState(5);
            }
            // Cleared last, so start can begin another task only after this one has finished
            // cleaning up.
            PrintTask.running.set(false);
        }
    }

    /**
     * Sends StartJob and returns the job id the printer assigns, or 0 on failure. Each pass writes
     * whatever is left of the command, sleeps 500 ms and reads one response. Operation 8 carries
     * the id, after which awaitJobStatus is called; if that wait throws, the loop is left and the
     * parsed id is still returned. A status with detail 2, an abort, a null read or an unparsable
     * id give 0.
     */
    public int startJob(AdSocket socket, int duplexPrint, int colorMode)
    {
        int jobID;
        try {
            byte[] commandBytes = NetUtils.toBytes(this.commandBuilder.getStartJob(0, colorMode, null, duplexPrint, "2", "1"));
            if (commandBytes == null) {
                Logger.error("");
                return 0;
            }
            int offset = 0;
            while (true) {
                if (this.aborted) {
                    throw new Exception();
                }
                // Once the command is fully written, later passes only read.
                if (offset < commandBytes.length) {
                    int len = socket.write(commandBytes,
                        offset, commandBytes.length - offset);

                    if (len < 0) {
                        Logger.error("");
                        throw new Exception();
                    }
                    offset += len;
                }
                NetUtils.sleepMillis(500);
                byte[] responseBytes = socket.read();
                if (responseBytes == null) {
                    Logger.error("");
                    throw new Exception();
                }
                String responseChunk = new String(responseBytes, 0, responseBytes.length, "UTF-8");
                CLSSResponseCommon response = new CLSSResponseCommon(responseChunk);
                if (response != null) {
                    if (response.operationID == 8) {
                        jobID = Integer.valueOf(response.jobID);
                        try {
                            awaitJobStatus(socket, jobID);
                            return jobID;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    if ((response.operationID == 14)
                        && (-1 == handleResponse(0, response, responseChunk))) {
                        throw new Exception();
                    }
                }
            }
        } catch (Exception e) {
            jobID = 0;
        }
        Logger.error("");
        return jobID;
    }

    /**
     * Returns an open socket and never null, retrying until AdSocket.open returns 0. A result of
     * -1 sets state 6 with code 1, and any other failure sets state 6 with code 6. With abort true
     * the first failure throws; otherwise it waits 5 × 100 ms and tries again, and throws once
     * aborted is set.
     */
    public AdSocket openConnection(String address, boolean abort) throws Exception {
        AdSocket adSocket = new AdSocket();
        if (this.aborted) {
            throw new Exception();
        }
        while (true) {
            int result = adSocket.open(address);
            if (result == 0) {
                return adSocket;
            }
            if (result == -1) {
                setStateAndCode(6, 1);
                if (abort)
                    throw new Exception();
            } else {
                setStateAndCode(6, 6);
                if (abort)
                    throw new Exception();
            }
            for (int j = 0; j < 5; j++) {
                if (this.aborted) {
                    throw new Exception();
                }
                NetUtils.sleepMillis(100);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void setStateAndCode(int state, int code) {
        // Previous values are read first so the listener hears only real changes; synchronized
        // keeps the read, the mapping and the update together against calls from other threads.
        int previousState = getState();
        int previousCode = getCode();
        // After cancel, states 1, 3, 5, 6 and 7 become 5 and all other states become 4, each with
        // code 0; e.g. a failure (7, 6) becomes (5, 0).
        if (cancelRequested) {
            switch (state) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
                state = 5;
                code = 0;
                break;

            default:
                state = 4;
                code = 0;
                break;
            }
        }
        super.setStateAndCode(state, code);
        if (listener != null) {
            // The listener receives only the new state, even when only the code changed.
            if (state != previousState || code != previousCode)
                listener.onStatusChanged(state);
        }
    }

    /**
     * <p><b>CLSSCommand:</b></p>
     * ModeShift,SetTime,SetConfiguration,
     * <p/>
     * <p><b>CLSSResponseCommon:</b></p>
     * ModeShift,SetTime,SetConfiguration,
     */
    public void sendCommand(AdSocket socket, Step step, int jobId)
            throws CLSS_Exception {

        byte[] commandBytes = null;
        String commandChunk = null;
        // Every step builds a text command except SETTIME, which uses the BJL-framed bytes
        // directly.
        if (step == Step.MODESHIFT) {
            commandChunk = commandBuilder.getModeShift(0, jobId, "1");
        } else if (step == Step.ENDJOB) {
            commandChunk = commandBuilder.getEndJob(0, jobId);
        } else if (step == Step.SETTIME) {
            commandBytes = buildSetTimeCommand();

        } else if (step == Step.SETCONFIG) {
            commandChunk = commandBuilder.getSetConfigurationNS(this.job2.toPrintSettingsInfo(), jobId, this.job2.getJobName());


        } else if (step == Step.SETTIME_IVEC) {
            commandChunk = commandBuilder.getSetJobConfiguration(jobId, formatTimestamp(), 0);
        } else {
            throw new CLSS_Exception();
        }

        if (commandChunk != null) {
            commandBytes = NetUtils.toBytes(commandChunk);
        }
        if (commandBytes == null) {
            Logger.error("");
            throw new CLSS_Exception();
        }
        int offset = 0;
        int parsed = 0;
        // Each pass writes whatever is left, sleeps 500 ms and reads one response; replies to
        // other operations are skipped with continue, so the wait ends only on the expected
        // operation, an error or an abort.
        while (!this.aborted) {
            if (offset < commandBytes.length) {
                int len = socket.write(commandBytes,
                        offset, commandBytes.length - offset);

                if (len < 0) {
                    throw new CLSS_Exception();
                }
                offset += len;
            }
            NetUtils.sleepMillis(500);
            byte[] responseBytes = socket.read();
            if (responseBytes == null) {
                throw new CLSS_Exception();
            }

            String str = null;
            try {
                str = new String(responseBytes, 0, responseBytes.length, Charsets.UTF8);

            } catch (Exception e) {
            }

            CLSSResponseCommon response = new CLSSResponseCommon(str);

            if (response != null) {
                if (step == Step.MODESHIFT) {
                    // MODESHIFT accepts any operation 22 reply.
                    if (response.operationID != 22) {
                        continue;
                    }
                    parsed = 1;
                } else if (step == Step.ENDJOB) {
                    if (response.operationID != 10) {
                        continue;
                    }
                    // An EndJob reply that is not response 1 for this job leaves parsed at 0 and
                    // fails below.
                    if (response.response == 1) {
                        try {
                            if (Integer.valueOf(response.jobID).intValue() == jobId) {
                                parsed = 1;
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (step == Step.SETTIME) {
                    // SETTIME takes the first reply of any kind once its bytes are all written.
                    if (offset < commandBytes.length) {
                        continue;
                    }
                    parsed = 1;
                } else if (step == Step.SETCONFIG) {
                    if (response.operationID != 6) {
                        continue;
                    }
                    // A SetConfiguration reply counts as success only with response 1 and this job
                    // id; any other reply fails below after the status wait.
                    if (response.response == 1) {
                        try {
                            if (Integer.valueOf(response.jobID).intValue() == jobId) {
                                parsed = 1;
                            }
                        } catch (Exception e) {
                        }
                    } else if (response.responseDetail != 2) {
                        Logger.error("");
                    }

                } else {
                    // A step other than SETTIME_IVEC that reaches here is skipped; SETTIME_IVEC
                    // needs operation 24 with response 1.
                    if (step != Step.SETTIME_IVEC) {
                        continue;
                    }
                    if ((response.operationID != 24) || (response.response != 1)) {
                        continue;
                    }
                    parsed = 1;
                }


                try {
                    // A status is then awaited, and detail 2 or an abort becomes a CLSS_Exception.
                    awaitJobStatus(socket, jobId);
                } catch (Exception e) {
                    throw new CLSS_Exception();
                }

                // A SETCONFIG rejected with detail 2 while the last status detail is 1 or 7 is
                // reported as state 7 with code 5, which sendPages keeps.
                if ((response != null) && (step == Step.SETCONFIG) && (response.responseDetail == 2) && ((this.statusDetail == 1) || (this.statusDetail == 7)))
                {
                    setStateAndCode(7, 5);
                    throw new CLSS_Exception();
                }
                if (parsed == 0) {
                    throw new CLSS_Exception();
                }
                return;
            }
        }
        // Reached only when aborted ends the loop.
        throw new CLSS_Exception();
    }

    /**
     * Waits up to the timer for a print status; returns false on timeout.
     */
    public boolean awaitJobStatus(AdSocket socket, int jobId) {
        try {
            boolean result = false;
            // Each call gets a fresh 2000 ms timer; on expiry the result is still false.
            CountdownTimer timer = new CountdownTimer(2000);
            while (!this.aborted) {
                if (timer.restartIfExpired())
                    return result;
                byte[] responseChunk = socket.read();
                // A null read here is not an error: it sleeps briefly and reads again until the
                // timer runs out.
                if (responseChunk == null) {
                    NetUtils.sleepShort();
                    continue;
                }
                String str = new String(responseChunk, 0, responseChunk.length, "UTF-8");
                CLSSResponseCommon response = new CLSSResponseCommon(str);

                // Only status replies (operation 14) are used; other replies are read and dropped.
                if (response.operationID != 14)
                    continue;
                if (-1 == handleResponse(jobId, response, str)) {
                    throw new Exception();
                }
                // statusDetail changes only for status 3 or 4, so a detail 1 from an earlier
                // status still gives false here.
                if (this.statusDetail != 1)
                    result = true;
                return result;
            }
            // An abort ends the wait with an exception.
            throw new Exception();
        } catch (Exception e) {
            // Rethrown unchecked so the signature needs no throws clause; callers catch it as an
            // Exception.
            throw PrintTask.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Returns the support code from the last parsed status, or null before any status was parsed.
     */
    @Override
    public String getErrorMessage()
    {
        return this.supportCodeId;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original exception passes through unchanged.
        throw (T) thrown;
    }
}
