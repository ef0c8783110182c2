/*
 * Carries out each setup operation as a fixed sequence of NCC requests; every request is built by
 * nccParser, posted by sendAndParse and rejected unless the reply status matches its operation. A
 * session opens with mode-start then job-start (sendNccInitial) and closes with job-end then
 * mode-end (sendNccCommit), after which a complete-setting message carries a flag for the outcome:
 * 0 after cancel, 1 after sending AP info, 2 or 3 after direct setup, 4 after sending printer AP
 * info or a plain commit. Some operations are refused for certain versions with code -4.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

public class NccSetupExecutor extends BaseSetupExecutor {
    private final NccParserUtil nccParser;
    private final int mode;

    protected NccSetupExecutor(int version) {
        super(version);

        // Version 0x110 or more gives mode 1, 0x100 to 0x10F gives mode 0, and anything lower is
        // rejected; mode only affects the URI chosen in sendAndParse.
        if (0x110 <= version)
            mode = 1;
        else if (0x100 <= version)
            mode = 0;
        else
            throw new IllegalArgumentException("invalid parameter");
        nccParser = new NccParserUtil();
    }

    /**
     * A status mismatch (-1) during session start is reported as -3, the same code sendHttps uses
     * for HTTP 400; other codes pass through unchanged.
     */
    private void sendNccInitial() throws SetupException {
        try {
            sendAndParse(NccParserUtil.MODE_MODE_START,
                    nccParser.makeNcc(NccParserUtil.MODE_MODE_START, mVersion));
            sendAndParse(NccParserUtil.MODE_JOB_START,
                    nccParser.makeNcc(NccParserUtil.MODE_JOB_START, mVersion));
        } catch (SetupException e) {
            int code = e.getCode();
            if (code == -1)
                code = -3;
            throw new SetupException(code);
        }
    }

    private void sendNccStart() throws SetupException {
        sendAndParse(NccParserUtil.MODE_AP_SEARCH_START,
                nccParser.makeNcc(NccParserUtil.MODE_AP_SEARCH_START, mVersion));
    }

    private void sendNccCommit() throws SetupException {
        sendAndParse(NccParserUtil.MODE_JOB_END,
                nccParser.makeNcc(NccParserUtil.MODE_JOB_END, mVersion));
        sendAndParse(NccParserUtil.MODE_MODE_END,
                nccParser.makeNcc(NccParserUtil.MODE_MODE_END, mVersion));
    }

    private void sendSetupData(int setupFlag) throws SetupException {
        sendAndParse(NccParserUtil.MODE_COMPLETE_SETTING,
                nccParser.makeData(NccParserUtil.MODE_COMPLETE_SETTING, mVersion, setupFlag));
    }

    /**
     * The AP list is parsed from the same reply bytes that sendAndParse has already checked for a
     * matching status.
     */
    private ApInfo[] parseApInfoList() throws SetupException {
        byte[] result = sendAndParse(NccParserUtil.MODE_AP_SEARCH_GET_RESULT,
                nccParser.makeNcc(NccParserUtil.MODE_AP_SEARCH_GET_RESULT, mVersion));
        return nccParser.parserAPresult(NccParserUtil.MODE_AP_SEARCH_GET_RESULT, result);
    }

    private PrinterApInfo fetchPrinterApResult() throws SetupException {
        byte[] result = sendAndParse(NccParserUtil.MODE_GET_INFORMATION,
                nccParser.makeNcc(NccParserUtil.MODE_GET_INFORMATION, mVersion));
        return nccParser.parserPrinterAPResult(mVersion, result);
    }

    private void sendApInfoNcc(ApInfo apInfo, PrinterApInfo printerApInfo) throws SetupException {
        sendAndParse(NccParserUtil.MODE_SET_INFORMATION,
                nccParser.makeNccAPInfo(NccParserUtil.MODE_SET_INFORMATION, mVersion, apInfo, printerApInfo));
    }

    private void sendPrinterApInfoNcc(PrinterApInfo printerApInfo) throws SetupException {
        sendAndParse(NccParserUtil.MODE_SET_INFORMATION,
                nccParser.makeNccPrinterAP(NccParserUtil.MODE_SET_INFORMATION, mVersion, printerApInfo));
    }

    /**
     * Builds the URI from the operation and mode, posts the payload and returns the raw reply; a
     * null parse result or a status that does not match op throws -1, and transport codes from
     * sendHttps propagate unchanged.
     */
    private byte[] sendAndParse(int op, byte[] sendBytes) throws SetupException {
        byte[] apinfo_recv = sendHttps(nccParser.makeUri(op, mode), sendBytes);
        NccResult res = nccParser.parser(op, apinfo_recv);
        if (null == res || !res.matchesStatus(op)) {
            throw new SetupException(-1);
        }
        return apinfo_recv;
    }

    @Override
    protected void cancel(boolean canceled) throws SetupException {
        if (canceled) {
                sendSetupData(0);
        } else {
                sendNccCommit();
                sendSetupData(4);
        }
    }

    @Override
    protected PrinterApInfo executeDirectSetup(boolean commitSkipped) throws SetupException {
        // Direct setup needs version 0x110 or more; lower versions get code -4 before anything is
        // sent.
        if (mVersion < 0x110)
            throw new SetupException(-4);

        // With commitSkipped true the mode-start and job-start messages are not sent, and the
        // sequence begins directly with the information request.
        if (!commitSkipped)
            sendNccInitial();

        PrinterApInfo printerApInfo = fetchPrinterApResult();
        sendNccCommit();
        // Chooses flag 3 from version 0x200 on and 2 below it, so version 0x110 sends 2 and 0x200
        // sends 3.
        sendSetupData(0x200 <= mVersion ? 3 : 2);
        return printerApInfo;
    }

    @Override
    protected ApInfo[] fetchApInfoList() throws SetupException {
        sendNccInitial();
        sendNccStart();
        return parseApInfoList();
    }

    @Override
    protected void sendApInfo(ApInfo apInfo) throws SetupException {
        PrinterApInfo printerApInfo;
        // Exactly version 0x100 does not query the printer and builds a fixed PrinterApInfo
        // locally; every other version fetches it with a get-information request.
        if (0x100 == mVersion) {
            printerApInfo = new PrinterApInfo();
            printerApInfo.setAll("wireless0", "", "", "", 0, "");
        } else
            printerApInfo = fetchPrinterApResult();

        sendApInfoNcc(apInfo, printerApInfo);
        sendNccCommit();
        sendSetupData(1);
    }

    @Override
    protected PrinterApInfo fetchPrinterApInfo() throws SetupException {
        // Version 0x200 or more is refused here with code -4 before any request is sent.
        if (0x200 <= mVersion)
            throw new SetupException(-4);

        sendNccInitial();
        return fetchPrinterApResult();
    }

    @Override
    protected void sendPrinterApInfo(PrinterApInfo printerApInfo) throws SetupException {
        // A null argument skips the set-information request, but the session is still committed
        // and flag 4 is sent.
        if (null != printerApInfo)
            sendPrinterApInfoNcc(printerApInfo);
        sendNccCommit();
        sendSetupData(4);
    }
}
