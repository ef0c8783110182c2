package jp.co.fenrovex.bsd.ad.sdk.extension.printer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.network.AdSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.DeviceSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.WakeLockHolder;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;

/**
 * A class which provides printing functionality.<br/>
 * Controls connection to the printer and printing job.<br/>
 */
public class PrintJob {

    /**
     * Held while a session runs.
     */
    private WakeLockHolder wakeLock;

    /**
     * Flag indicating whether job is cancelled (cancelled = true)
     */
    private volatile boolean cancelled;

    /**
     * Creates CLSS commands.
     */
    private CLSSMakeCommand commandMaker;

    /**
     * Print status as reported by the printer.
     */
    private CLSSStatusResponsePrint printStatus;

    /**
     * Device status as reported by the printer.
     */
    private CLSSStatusResponseDevice deviceStatus;

    /**
     * Constructor.
     */
    public PrintJob() {
        wakeLock = new WakeLockHolder();
        cancelled = false;
        commandMaker = new CLSSMakeCommand();
        printStatus = null;
        deviceStatus = null;
    }

    /**
     * Verifies printer's response.<br/>
     * <br/>
     * Determines whether the response corresponds to current request
     * and is valid.
     * 
     * @param result Response.
     * @param expected Expected operation ID.
     * @param param Job ID the response has to carry, or null.
     * @return 6 if valid, 9 if the response belongs to another request, 2 otherwise.
     */
    private int validateResponse(String result, int expected, @Nullable String param) throws CLSS_Exception{
        // Result codes used across this class: 6 means accepted, 9 means a well-formed reply to
        // another operation that the caller should skip, and 2 means rejected.
        int retErr = 6;
        Logger.verbose(result);
        CLSSResponseCommon job = new CLSSResponseCommon(result);
        // A start-job reply (7) is accepted whenever it carries a non-empty job ID; its operation
        // pair is not compared.
        if (expected == 7 && job.jobID != null && !job.jobID.equals("")) {
        	// ok
        } else if (expected == 7 && (job.jobID == null || job.jobID .equals(""))) {
        	retErr = 2;
        } else if (null != param && !jobIdMatches(param, job.jobID)) {
            retErr = 2;
        } else {
        	// A print-status reply with status 3 or 4 is rejected outright, before the operation
        	// pair is compared.
        	if (job.operationID == 14) {
        		CLSSStatusResponsePrint temp = new CLSSStatusResponsePrint(result);
        		if (temp.status == 5) {
        			Logger.error("");
        		} else if (temp.status == 3 || temp.status == 4) {
        			return 2;
        		}
        	}
            // Returning 9 makes waitForResponse read again instead of failing.
            if (expected != job.getOperationPair()) {
                retErr = 9;
            }
        }
        return retErr;
    }

    /**
     * Waits for the printer to acknowledge connection request.<br/>
     * <br/>
     * Retries opening the connection until it succeeds, fails, the two second
     * timer expires or the job is cancelled.
     * 
     * @param conn Connection.
     * @param ip Printer's address.
     * @return Error code.
     */
    private int waitForConnection(DeviceSocket conn, String ip) {
        CountdownTimer timerUnlock = new CountdownTimer(2000);
        // Returns 6 when opened, 2 when open fails with anything other than -1, 8 after 2000 ms of
        // -1 results, and 7 on cancel. Attempts repeat without any pause.
        while (!this.cancelled) {
            int ret = conn.open(ip);
            if (ret == 0) {
                return 6;
            }
            if (ret != -1) {
                return 2;
            }
            if (timerUnlock.restartIfExpired()) {
                return 8;
            }
        }
        return 7;
    }

    /**
     * Creates a new print job.
     * 
     * @return Command string.
     */
    @NonNull
    private String startJob(int num) {
        final String orientation = "1";
        return commandMaker.getStartJob(num, 0, null, 0, "2", orientation);
    }

    /**
     * Waits for printer's response to a request.<br/>
     * <br/>
     * Once the timeout has expired or the job is cancelled, an exception is thrown.<br/>
     * Retrieves the printer’s response.
     * 
     * @param conn Connection.
     * @param cmd Command.
     * @param param Job ID the response has to carry, or null.
     * @param timerFlag Timeout timer.
     * @return Printer response.
     */
    @NonNull
	private String waitForResponse(DeviceSocket conn, int cmd, @Nullable String param, @Nullable CountdownTimer timerFlag) throws Exception {
        // A null timer means no timeout. The loop then ends only on cancel or a rejected reply.
        // Every exit other than an accepted reply throws, so callers only need to catch.
        while (null == timerFlag || !timerFlag.restartIfExpired()) {
            if (!this.cancelled) {
                String result = readResponse(conn);
	            if (result != null) {
	                // A reply that arrives after cancel() is discarded, even if it is valid.
	                if (this.cancelled) {
	                    break;
	                }
	                int codeErr = validateResponse(result, cmd, param);
	                if (codeErr == 6) {
	                    return result;
	                }
	                if (codeErr != 9) {
	                    break;
	                }
	                // A reply for another operation (9) is dropped after a short pause, and the
	                // next reply is read.
	                NetUtils.sleepShort();
	            }
                else {
            	    // Nothing was read, so wait 100 ms before polling again.
            	    NetUtils.sleepMillis(100);
 	            }
            } else {
                break;
            }
        }
        throw new Exception();
    }

    /**
     * Performs the printer reading operation.<br/>
     * <br/>
     * Reads printer's response. You can try up to 5 times.
     * 
     * @param conn Connection.
     * @return Printer response.
     */
    private String readResponse(DeviceSocket conn) {
        String readerStr = null;
        if (!this.cancelled) {
            byte[] data = null;
            // Up to five reads run back to back and stop at the first non-null one. The method
            // returns null if all five fail or the job is cancelled.
            for (int i = 0; i < 5 && null == data; i++) {
                data = conn.read();
            }
            if (data != null) {
                try {
                    // Java guarantees UTF-8 support, so this decode does not reach the catch.
                    readerStr = new String(data, 0, data.length, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(e.toString());
                }
            }
        }
        return readerStr;
    }

    /**
     * Probes the printer through a broadcast address.
     * 
     * @param context Context.
     * @param settings Printer's settings.
     * @return true if the probe returned 0.
     */
	private boolean checkPrinterConnection(Context context, PrinterSettings settings) {
        String broadcast;
	    // Connection type 2 derives the broadcast address from the printer's configured IP. Any
	    // other type derives it from the device's current network.
	    if (settings.getConnectionType() == 2)
	    {
		    String ip_address_str = settings.getIpAddress();
		    broadcast = WifiHelper.toBroadcastAddress(ip_address_str);
	    }
		else {
		    broadcast = NetUtils.getBroadcastAddress(context);
	    }

	    return settings.searchDevice(broadcast) == 0;
    }

    /**
     * Check job's ID from received response, compared to current job ID.<br/>
     * <br/>
     * Converts job ID from string to Int32 format. Performs comparison of job IDs and
     * return operation result.
     * 
     * @param param Job ID.
     * @param jobID Job ID.
     * @return Comparison result.
     */
    private boolean jobIdMatches(String param, String jobID) {
        boolean match = true;
        try {
            // Integer.valueOf throws NumberFormatException for null or non-numeric text, and that
            // is handled below as a mismatch.
            if (!Integer.valueOf(param).equals(Integer.valueOf(jobID))) {
                match = false;
            }
        } catch(NumberFormatException e) {
            Logger.error(e.toString());
            match = false;
        }
        return match;
    }

    /**
     * Ends a print job on the printer.
     * 
     * @param conn Connection.
     * @param num Job number.
     * @param timer Timeout timer.
     * @param param Job ID.
     * @return true if the printer acknowledged the end of the job.
     */
    private boolean cancelJob(DeviceSocket conn, int num, @Nullable CountdownTimer timer, @NonNull String param) {
        boolean result = false;
        try {
            // param must be numeric. Otherwise this line throws before anything is sent. Every
            // failure, including a timeout, yields false.
            sendCommand(conn, commandMaker.getEndJob(num, Integer.valueOf(param).intValue()));
            // The end-job reply (9) must carry the same job ID.
            waitForResponse(conn, 9, param, timer);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes data to the socket.<br/>
     * <br/>
     * Continues writing data until all data is written.
     * 
     * @param connection Connection.
     * @param data Data written.
     * @return Execution result.
     */
    private boolean writeAll(DeviceSocket connection, byte[] data) {
        int offset = 0;
        // Repeats until every byte is written. A negative return aborts, and a return of 0 repeats
        // the write at the same offset.
        while (offset < data.length) {
            int written = connection.write(data, offset, data.length - offset);
            if (written < 0) {
                Logger.error("");
                return false;
            }
            else {
                offset += written;
            }
        }
        return true;
    }

    /**
     * Send the command.<br/>
     * 
     * @param conn Connection.
     * @param command Command.
     */
    private void sendCommand(DeviceSocket conn, @Nullable String command) throws Exception {
        Logger.verbose("send: " + command);
        // A null command is only logged. Nothing is sent and no error is raised.
        if (command != null) {
            byte[] data = NetUtils.toBytes(command);
            if (!writeAll(conn, data)) {
                throw new Exception();
            }
        }
    }

    /**
     * Starts a print job and ends it again.<br/>
     * 
     * @param context Context.
     * @param settings Printer's settings.
     * @param timerFlag Timeout timer.
     * @return Error code.
     */
    public int print(Context context, PrinterSettings settings, @Nullable final CountdownTimer timerFlag) {
        // The job is ended as soon as it starts. The result is 6 only if the printer returned a
        // job ID, whatever ending the job then yields.
        return this.runSession(context, settings, false, new Job() {
            @Override
            public int run(DeviceSocket conn) {
                int jobStarted = 2;
                boolean printJobCreated = false;
                String jobId = null;

                try {
                    sendCommand(conn, startJob(0));

                    // Set before the reply is awaited, so any failure from here on still tries to
                    // close the job on the printer.
                    printJobCreated = true;
                    String resultStr = waitForResponse(conn, 7, null, timerFlag);

                    CLSSResponseCommon resp = new CLSSResponseCommon(resultStr);
                    jobId = resp.jobID;
                    if (null != jobId) {
                        jobStarted = 6;
                        cancelJob(conn, 0, timerFlag, jobId);
                    } else {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());

                    if (printJobCreated) {
                        // On an AdSocket a keep-alive is sent instead of an end-job command. Other
                        // connections end the job, using "2" when no job ID arrived.
                        if (conn instanceof AdSocket) {
                            AdSocket socket = (AdSocket) conn;
                            socket.sendKeepAlive();
                        } else {
                            cancelJob(conn, 0, timerFlag, (jobId == null) ? "2" : jobId);
                        }
                    }
                }
                return jobStarted;
            }
        });
    }

    /**
     * Starts and ends a print job, then polls the print status until the printer reports it.
     * 
     * @param context Context.
     * @param settings Printer's settings.
     * @param timerFlag Timeout timer.
     * @param precheckStatus Whether to probe the printer before connecting.
     * @return Error code.
     */
    public int printWithPrecheck(Context context, PrinterSettings settings, @Nullable final CountdownTimer timerFlag, boolean precheckStatus) {
        return this.runSession(context, settings, precheckStatus, new Job() {

            private void abortJob(DeviceSocket conn, String jobId) {
                if (conn instanceof AdSocket) {
                    AdSocket socket = (AdSocket)conn;
                    socket.sendKeepAlive();
                } else {
                    cancelJob(conn, 0, timerFlag, (jobId == null) ? "2" : jobId);
                }
            }

            // Returns the printer's job ID, or null on any failure, since exceptions are swallowed
            // here.
            private String startJob(DeviceSocket conn) {
                String resultStr = null;
                try {
                    Logger.verbose("start job");
                    sendCommand(conn, PrintJob.this.startJob(0));

                    resultStr = waitForResponse(conn, 7, null, timerFlag);
                    CLSSResponseCommon resp = new CLSSResponseCommon(resultStr);
                    return resp.jobID;
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            public int run(DeviceSocket conn) {
                String resultStr;

                resultStr = startJob(conn);
                // With a null ID, abortJob ends job "2" on non-AdSocket connections.
                if (null == resultStr) {
                    abortJob(conn, resultStr);
                    return 2;
                }

                // end the job before polling the status
                abortJob(conn, resultStr);

                // Polls every 500 ms until a reply is final. A reply counts as non-final if
                // responseDetail is 9 or 10 or status is 5. The timer applies to each reply
                // separately, so only cancel() bounds the whole loop.
                while (!cancelled) {
                    try {
                        // Only protocol 3 sends an explicit status request. Other protocols send
                        // nothing and wait for the printer's next status reply (13).
                        if (settings.getProtocolPrinting() == 3) {
                            resultStr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>GetStatus</ivec:operation><ivec:param_set servicetype=\"print\"></ivec:param_set></ivec:contents></cmd>";
                        }
                        else {
                            resultStr = null;
                        }

                        sendCommand(conn, resultStr);
                        resultStr = waitForResponse(conn, 13, null, timerFlag);
                        CLSSStatusResponsePrint temp = new CLSSStatusResponsePrint(resultStr);
                        CLSSResponseCommon temp2 = new CLSSResponseCommon(resultStr);

                        Logger.verbose("GetStatus");
                        if (temp2.responseDetail == 10 ||
                            temp2.responseDetail == 9 ||
                            temp.status == 5) {
                            // retry
                        }
                        else {
                            // Only the final status is stored; non-final replies are discarded.
                            printStatus = temp;

                            Logger.verbose("GetStatus SUCCESS");
                            return 6;
                        }
                    } catch (Exception e) {
                        Logger.verbose(Log.getStackTraceString(e));
                        // Any send, wait or parse failure ends polling with 2.
                        return 2;
                    }

                    NetUtils.sleepMillis(500);
                }

                return 7;
            }
        });
    }

    /**
     * Starts new printing session.
     *
     * @param context Context.
     * @param settings Printer's settings.
     * @param precheckStatus Whether to probe the printer before connecting.
     * @param job Running job.
     * @return Error code.
     */
    public int runSession(Context context, PrinterSettings settings, boolean precheckStatus, Job job) {
        // Returns 5 if the method fails before the connection attempt, for example an unknown
        // protocol or a cancel during the precheck. Otherwise it returns the waitForConnection
        // code or the job's code. Any cancel turns the result into 7.
        int retErr;
        this.wakeLock.acquire(context, "print");
        // Resets per-session state, so the getters reflect only this run and a cancel() from an
        // earlier session no longer applies.
        this.cancelled = false;
        this.printStatus = null;
        this.deviceStatus = null;
        boolean connected = false;
        DeviceSocket connection = null;

        retErr = 5;
        try {
            if (precheckStatus) {
                checkPrinterConnection(context, settings);
                // Only the cancel flag is checked after the probe.
                if (this.cancelled) {
                    throw new Exception();
                }
            }

            int protocol = settings.getProtocolPrinting();
            // Protocol 0 uses AdSocket and protocol 3 uses CHMPSocket. Any other value throws, is
            // caught below and leaves 5.
            switch(protocol) {
                case 0:
                    connection = new AdSocket();
                    break;

                case 3:
                    connection = new CHMPSocket(CHMPSocket.TYPE_CONTROL);
                    break;

                default:
                    throw new IllegalStateException("Unknown protocol " + protocol);
            }

            retErr = waitForConnection(connection, settings.getIpAddress());
            if (retErr != 6) {
                throw new Exception();
            }
            // Only a connection that opened successfully is closed in the finally block.
            connected = true;

            if (this.cancelled) {
                throw new Exception();
            }

            retErr = job.run(connection);
            if (retErr != 6) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (!this.cancelled) {
                Logger.error(e.toString());
            }
        }
        finally {
            if (connected) {
                connection.close();
            }
        }
        // Cancellation overrides every other result, including success.
        if (this.cancelled) {
            retErr = 7;
        }
        // The wake lock is released only after the connection has been closed.
        this.wakeLock.release();

        return retErr;
    }

    /**
     * Obtain printer's status.
     * @return Printer's status.
     */
    public CLSSStatusResponsePrint getPrintStatus() {
        return printStatus;
    }

    /**
     * Request status of the device from the printer.
     *
     * @param context Context.
     * @param settings Printer's settings.
     * @param timerFlag Timeout timer.
     * @return Error code.
     */
    public int fetchDeviceStatus(Context context, PrinterSettings settings, @Nullable final CountdownTimer timerFlag) {
        return runSession(context, settings, false, new Job() {
            @Override
            public int run(DeviceSocket connection) {
                int retErr = 7;
                boolean printJobCreated = false;
                String jobId = null;
                try {
                    // query the device status
                    sendCommand(connection, commandMaker.getGetStatusDevice());

                    String resultData = waitForResponse(connection, 13, null, timerFlag);

                    CLSSStatusResponseDevice deviceStatusResponse = new CLSSStatusResponseDevice(resultData);
                    if (deviceStatusResponse.result == 0) {
                        deviceStatus = deviceStatusResponse;
                        // The status is stored even if cancel() arrived meanwhile, but the result
                        // is then 7.
                        retErr = cancelled ? 7 : 6;
                    }
                    else if (deviceStatusResponse.statusDetail != 10) {
                        throw new Exception();
                    }
                    else {
                        // start and end a print job, then query again
                        sendCommand(connection, PrintJob.this.startJob(0));

                        printJobCreated = true;
                        resultData = waitForResponse(connection, 7, null, timerFlag);

                        CLSSResponseCommon resp = new CLSSResponseCommon(resultData);
                        jobId = resp.jobID;
                        if (null != jobId) {
                            cancelJob(connection, 0, timerFlag, jobId);
                        }
                        else {
                            throw new Exception();
                        }

                        // Cleared once the job is ended, so a later failure does not end it a
                        // second time.
                        printJobCreated = false;

                        // query the device status
                        sendCommand(connection, commandMaker.getGetStatusDevice());

                        resultData = waitForResponse(connection, 13, null, timerFlag);

                        deviceStatusResponse = new CLSSStatusResponseDevice(resultData);
                        if (0 != deviceStatusResponse.result)
                        {
                            throw new Exception();
                        }

                        deviceStatus = deviceStatusResponse;

                        retErr = 6;
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());

                    if (printJobCreated) {
                        if (connection instanceof AdSocket) {
                            AdSocket socket = (AdSocket) connection;
                            socket.sendKeepAlive();
                        } else {
                            cancelJob(connection, 0, timerFlag, (jobId == null) ? "2" : jobId);
                        }
                    }

                    // runSession turns this 2 into 7 if the job was cancelled.
                    retErr = 2;    // Device status has not been retrieved successfully
                }

                return retErr;
            }
        });
    }

    /**
     * Obtain printer's device status.
     * @return Printer's device status.
     */
    public CLSSStatusResponseDevice getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * Cancels job execution.
     */
    public void cancel() {
        // Only sets the flag. Loops check it at their next pass, so a blocking read or write
        // already in progress finishes first.
        this.cancelled = true;
    }

    /**
     * Generic job interface.
     *
     */
    private interface Job {
        /**
         * runSession treats any return value other than 6 as failure.
         */
        int run(DeviceSocket conn);
    }
}
