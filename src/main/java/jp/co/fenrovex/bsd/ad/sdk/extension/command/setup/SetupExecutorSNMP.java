/*
 * Runs Wi-Fi setup through native calls that report back by invoking addApInfo and setPrinterAP,
 * which fill the mApInfoList and mPrinterAP fields. Each fetch resets its field before the native
 * call and reads it afterwards, so results come only from that call's callbacks. Any non-zero
 * native status is thrown as a SetupException carrying that status.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import java.util.ArrayList;

public class SetupExecutorSNMP extends BaseSetupExecutor {
    
    private ArrayList<ApInfo> mApInfoList = null;
    private PrinterApInfo mPrinterAP = null;
    
    protected static final int SUPPORT_VERSION = 768;
    
    protected SetupExecutorSNMP(int handle) {
        super(handle);
    }
    
    private native int FetchApInfoList();
    private native int SendApInfo(String ssid, String password, int authCode, int encryptCode);
    private native int Cancel(boolean isPrinterReboot);
    private native int FetchPrinterApInfo();
    private native int SendPrinterApInfo(String ssid, String password, boolean isStationMode);
    private native int ExecuteDirectSetup();
    
    
    // Called from native code
    private void addApInfo(String ssid, int authType, int encryption) {
        // Relies on fetchApInfoList having created mApInfoList before the native scan calls back.
        // Each entry gets an empty password.
        ApInfo ap = new ApInfo();
        ap.setAll(ssid, "", authType, encryption);
        mApInfoList.add(ap);
    }
    
    // Called from native code
    private void setPrinterAP(String ssid, String password, int mode) {
        mPrinterAP = new PrinterApInfo();
        mPrinterAP.setBasic(ssid, password, mode);
    }

    @Override
    protected void cancel(boolean isPrinterReboot) throws SetupException {
        int result = Cancel(isPrinterReboot);
        if (result != 0) {
            throw new SetupException(result);
        }
    }

    @Override
    protected PrinterApInfo executeDirectSetup(boolean isStationMode)
            throws SetupException {
        mPrinterAP = null;
        int result = ExecuteDirectSetup();
        // A zero status with no setPrinterAP callback still fails, so the thrown exception then
        // has code 0.
        if (result != 0 || mPrinterAP == null) {
            throw new SetupException(result);
        }
        return mPrinterAP;
    }

    @Override
    protected ApInfo[] fetchApInfoList() throws SetupException {
        mApInfoList = new ArrayList<ApInfo>();
        int result = FetchApInfoList();
        if (result != 0) {
            // Drops the entries already added before the failure.
            mApInfoList.clear();
            throw new SetupException(result);
        }
        return mApInfoList.toArray(new ApInfo[mApInfoList.size()]);
    }

    @Override
    protected PrinterApInfo fetchPrinterApInfo() throws SetupException {
        mPrinterAP = null;
        int result = FetchPrinterApInfo();
        if (result != 0) {
            throw new SetupException(result);
        }
        // May return null when the native call succeeds without calling setPrinterAP.
        return mPrinterAP;
    }

    @Override
    protected void sendApInfo(ApInfo apInfo) throws SetupException {
        int result = SendApInfo(apInfo.getSsid(), apInfo.getPassword(), apInfo.getAuthCode(), apInfo.getEncryptCode());
        if (result != 0) {
            throw new SetupException(result);
        }
    }

    @Override
    protected void sendPrinterApInfo(PrinterApInfo printerAp)
            throws SetupException {
        // A null printer AP cancels the setup without a printer reboot instead of sending
        // anything.
        if (printerAp == null) {
            // If not set printer AP.
            cancel(false);
        } else {
            // Mode 3 is sent as non-station; any other stored mode, such as 8, is sent as station
            // mode.
            int result = SendPrinterApInfo(printerAp.getSsid(), printerAp.getPassword(), printerAp.getMode() != 3);
            if (result != 0) {
                throw new SetupException(result);
            }
        }
    }
}
