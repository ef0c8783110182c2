/*
 * Probes a printer at an address and returns an integer status. In mode 2 it opens a CHMP master
 * socket, reads once and closes it, then opens a scan socket. In mode 0 a known model name maps
 * straight to a series level from 1 to 3; only an unlisted model leads to a port search and a
 * connection to port 8612. When a socket is kept, a CLSS mode-shift command is sent and, if the
 * printer acknowledges it, a scanner GETSTATUS command runs and its scan mode becomes the result.
 * The only state shared between calls is the mode, fixed at construction.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.printer;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.network.AdSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.DeviceSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchProbe;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandException;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.ResponseParser;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.ScannerCommand;

public class PrinterProbe {
    /**
     * Mode protocol of communication with the printer (AD/CHMP).
     */
    private final int mode;

	/**
	 * Only modes 0 and 2 are accepted, and any other value throws IllegalArgumentException, so in
	 * probePrinter the final else branch runs only for mode 0.
	 */
	protected PrinterProbe(int mode) {
		if (mode == 2 || mode == 0) {
			this.mode = mode;
		}
		else {
			throw new IllegalArgumentException();
		}
	}

    //return 0 if model isn't supported
    private static int getSeriesLevel(String model) {
        // The lists are checked from narrowest to widest, and they overlap, so the order decides
        // the level. For example, "MX880 series" gives 3, "MX350 series" gives 2 even though it is
        // also in the supported list, and "MG5300 series" gives 1. A null or unlisted name gives
        // 0.
        if (model != null) {
            if (isMx870Family(model)) {
                return 3;
            }
            if (isMxMidFamily(model)) {
                return 2;
            }
            if (isSupportedFamily(model)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns -1 if the mode shift is not acknowledged or if any exception is thrown. Otherwise it
     * returns the scan mode that GETSTATUS stored in the command object.
     */
    private int queryDeviceStatus(DeviceSocket connection) {
        int deviceSatus = -1;
        try {
            // Changes the mode
            if (verifyModeShift(connection)) {
                ScannerCommand cmd = new ScannerCommand();
                executeCommand(connection, cmd, ScannerCommand.Opcode.GETSTATUS);
                deviceSatus = cmd.getScanMode();
            }
        }
        catch (Exception e) {
            Logger.error(e.toString());
        }
        return deviceSatus;
    }

    /**
     * Command execution procedure.
     *
     * @param cmd Command.
     */
    private void executeCommand(DeviceSocket connection, ScannerCommand cmd, ScannerCommand.Opcode opcode) throws CommandException {
        // Writes the command and parses each reply until the result is OK. After a retryable BUSY
        // reply, the loop writes the same bytes again. A negative write result leaves the loop and
        // throws "network".
        int retryCount = 0;
        byte[] readBuffer;
        byte[] data = cmd.getCommandBytes(opcode);

        // Missing command bytes are reported as a network error, just like a failed read.
        if (data == null) {
            throw new CommandException("network");
        }

        while (connection.write(data, 0, data.length) >= 0) {
            // Interval before reading the status to avoid stress the printer
            NetUtils.sleepShort();

            readBuffer = connection.read();

            if (readBuffer == null) {
                throw new CommandException("network");
            }

            // Applies the response stream to the command
            ResponseParser.ResultCode result = cmd.parseResponse(opcode, readBuffer, readBuffer.length);

            if (result == ResponseParser.ResultCode.OK) {
                return;
            }
            // For GETERROR itself, any result other than OK is fatal. This stops the NG branch
            // below from recursing more than once.
            if (opcode == ScannerCommand.Opcode.GETERROR) {
                throw new CommandException("fatal");
            }

            switch (result) {
                case NG:
                    // Reuses the same command object to fetch the error detail. If the nested call
                    // succeeds, its message is thrown; if it fails, its own exception propagates
                    // instead.
                    executeCommand(connection, cmd, ScannerCommand.Opcode.GETERROR);
                    throw new CommandException(cmd.getErrorMessage());
                case BUSY:
                    // Gets the detail code.
                    ResponseParser.DeviceStatus deviceStatus = cmd.getDeviceStatus();
                    if ((deviceStatus == ResponseParser.DeviceStatus.PC_SCANNING) ||
                        (deviceStatus == ResponseParser.DeviceStatus.RETRY)) {
                        // Only PC_SCANNING and RETRY replies count toward the limit. The third one
                        // throws, so there are at most two waits of 500 ms before giving up.
                        retryCount++;
                        if (retryCount >= 3) { // Number of retries: 3
                            throw new CommandException("network");
                        } else {
                            // Interval before waiting for the printer to avoid busy state
                            NetUtils.sleepMillis(500);
                        }
                    } else {
                        throw new CommandException("busy");
                    }
                    break;
                default:
                    throw new CommandException("fatal");
            }
        }
        throw new CommandException("network");
    }

    /*
     * return "true" for MX870 series and MX880 series only
     */
    private static boolean isMx870Family(String model){
        // Matching is exact and case-sensitive against the whole model string, with no trimming.
        String[] mx870familyList = { "MX870 series", "MX880 series" };
        if(model != null){
            for (String m : mx870familyList) {
                if(m.equals(model)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends one CLSS mode-shift command and reads one reply. The result is true only when the
     * reply has operationID 22, response 1, ijoperationID 2 and ijresponse 1. A build error,
     * failed write, null read or parse failure all give false.
     */
    private boolean verifyModeShift(DeviceSocket connection) {
        boolean retFlg = false;
        byte[] readBuffer;
        byte[] sendBuf;
        CLSSMakeCommand clss;
        try {
            clss = new CLSSMakeCommand();
            // Gets the change mode command.
            String bjcmd = clss.getModeShift(2, " ", "1");

            // Converts the command string to a stream of bytes that can be transmitted.
            sendBuf = NetUtils.toBytes(bjcmd);
        } catch (CLSS_Exception e) {
            Logger.error(e.toString());
            return retFlg;
        }

        ///////////////////////////////////////////////////////////
        // Changes the mode.
        if (null != sendBuf) {
            // A single write call, checked only for a negative result.
            int ret = connection.write(sendBuf, 0, sendBuf.length);
            if (ret < 0) {
                Logger.error("");
            } else {
                // Interval before reading the status to avoid stress the printer
                NetUtils.sleepShort();

                readBuffer = connection.read();
                if (null == readBuffer) {
                    Logger.error("");
                } else {
                    CLSSResponseCommon response = null;
                    try {
                        String outString = new String(readBuffer, 0, readBuffer.length, "UTF-8");
                        response = new CLSSResponseCommon(outString);
                    } catch (CLSS_Exception | UnsupportedEncodingException e) {
                        Logger.error("");
                        return retFlg;
                    }

                    if(
                        null != response &&
                        response.operationID == 22 &&
                        response.response == 1 &&
                        response.ijoperationID == 2 &&
                        response.ijresponse == 1)
                    {
                        retFlg = true;
                    }
                }
            }
        }

        return retFlg;
    }

    /*
     * return "true" for MX340 series, MX350 series, MX410 series, MX420 series, MX870 series and MX880 series
     */
    private static boolean isMxMidFamily(String model){
        // MX870 and MX880 appear here too, but getSeriesLevel tests them first, so this list gives
        // level 2 only to the other four models.
        String[] mxMidFamilyList = { "MX340 series", "MX350 series", "MX870 series", "MX410 series", "MX420 series", "MX880 series" };
        if(model != null){
            for (String m : mxMidFamilyList) {
                if(m.equals(model)){
                    return true;
                }
            }
        }
        return false;
    }


    /*
     * return "true" for the models in the list below
     */
    private static boolean isSupportedFamily(String model){
        String[] supportedFamilyList = { "MP560 series", "MP640 series", "MP990 series", "MX340 series", "MX350 series", "MX870 series", "MP495 series", "MG5200 series" , "MG6100 series", "MG8100 series" , "MX410 series", "MX420 series", "MX880 series", "MG3100 series", "MG4100 series", "MG5300 series", "MG6200 series", "MG8200 series"};
        if(model != null){
            for (String m : supportedFamilyList) {
                if(m.equals(model)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Results: -1 for a null address or a failed search or connection. In mode 2, 0 when the
     * master socket returns no data. In mode 0, the series level for a listed model, or 0 when
     * port 8612 is not offered. Otherwise the scan mode from queryDeviceStatus, or -1 if that
     * query fails.
     */
    protected int probePrinter(String ip_address, String model) {
        int status = 0;
        DeviceSocket connection = null;

        if (ip_address == null) {
            Logger.error("");
            status = -1;
        } else if (mode == 2) {
            CHMPSocket socket = new CHMPSocket(CHMPSocket.TYPE_MASTER);
            // The master socket is only used to see whether the printer sends anything. It is
            // closed before the scan socket is opened.
            int ret = socket.open(ip_address);
            if (ret != 0) {
                // After TCP connection error, return -1.
                status = -1;
            } else {
                // Read once and close the socket.
                byte[] readBuffer = socket.read();
                socket.close();
                if (null == readBuffer) {
                    Logger.error("");
                    status = 0;
                }
                else {
                    socket = new CHMPSocket(CHMPSocket.TYPE_SCAN);
                    ret = socket.open(ip_address);
                    if (ret != 0) {
                        Logger.error("");
                        // After TCP connection error, return -1.
                        status = -1;
                    } else {
                        connection = socket;
                    }
                }
            }
        }
        else {
            // A listed model returns its level without any network traffic. Only level 0 leads to
            // the port search.
            status = getSeriesLevel(model);
            if (status == 0) {
                // Using the search module queries the port list.
                SearchProbe probe = new SearchProbe();
                List<Integer> ports = probe.queryChannels(ip_address);

                if (ports == null) {
                    // After search error, return -1.
                    status = -1;
                }
                else if (!ports.contains(8612)) {
                    // Device does not support connection
                    status = 0;
                }
                else {
                    // Connects to port 8612.
                    AdSocket socket = new AdSocket(2);
                    // The device is reached on port 8612, the port the search must report. If
                    // connect returns anything but 0, the status is -1.
                    int ret = socket.connect(ip_address, 8612);
                    if (ret != 0) {
                        Logger.error("");
                        // After TCP connection error, return -1.
                        status = -1;
                    } else {
                        connection = socket;
                    }
                }
            }
        }

        // Whenever a socket was kept, the queried status replaces the status set so far, and the
        // socket is closed afterwards. queryDeviceStatus catches exceptions, so the close is
        // reached even when the query fails.
        if (connection != null) {
            status = queryDeviceStatus(connection);
            connection.close();
        }
        return status;
    }


}
