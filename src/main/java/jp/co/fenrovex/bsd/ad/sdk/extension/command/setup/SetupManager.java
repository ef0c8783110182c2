/*
 * Runs a setup session on its own HandlerThread: public methods post request codes through
 * dispatch, execute handles them one at a time on that thread, and each result returns to the
 * caller's handler as a Message whose what is the request code and whose data holds "msg_status"
 * plus any payload. The expected flow is startApSetup to join the printer AP, requestVersion to
 * poll the version and choose an executor, then AP list or direct setup work, ending in a commit
 * or cancel that quits the thread. The pending and inProgress flags record whether Wi-Fi restore
 * and an executor cancel are still owed.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;

import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

public class SetupManager {
    private final Handler handler;
    private final Handler workerHandler;
    private final HandlerThread handlerThread;
    private final ApConnector apHelper;
    private final WifiController networkManager;
    private final Context appContext;
    private int version = -1;
    private BaseSetupExecutor executor = null;
    private ApConnector directHelper = null;
    /**
     * These flags are volatile because caller threads and the worker thread both read and write
     * them.
     */
    private volatile boolean cancelled = false;
    private volatile boolean pending = false;
    private volatile boolean inProgress = false;

    public SetupManager(@NonNull Context context, @NonNull Handler handler, boolean pending) {
        appContext = context.getApplicationContext();
        apHelper = new ApConnector(appContext, 0);
        networkManager = new WifiController(appContext);
        this.handler = handler;
        handlerThread = new HandlerThread("SetupThread");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        this.pending = pending;
        // Starting with pending true marks a session as already open, so isBusy reports true and a
        // later commit or cancel still restores Wi-Fi.
        this.inProgress = pending;
    }

    private void dispatch(final int what, final Object obj) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                SetupManager.this.execute(what, obj);
            }
        });
    }

    /**
     * Status 0 means success; a SetupException supplies its code as the status instead, while
     * other exceptions are not caught here and no reply message is sent for them.
     */
    private void execute(int what, Object arg) {
        int status = 0;
        Bundle data = new Bundle();

        try {
            switch (what) {
                case 0 /*MSG_START_SETUP*/:
                    ApInfo apInfo = (ApInfo) arg;
                    // Connect result 1 leaves status 0, -2 becomes status -1, and any other result
                    // becomes status 2.
                    switch (apHelper.connect(apInfo.getSsid(), apInfo.getPassword())) {
                        case 1 /*CONNECTED*/:
                            break;
                        case -2:
                            status = -1;
                            break;
                        default:
                            status = 2;
                    }
                    break;
                case 1 /*MSG_FETCH_VERSION*/:
                    version = detectVersion();
                    // Version 0x300 or more selects the SNMP executor and lower versions the NCC
                    // one; detectVersion only returns 0x100 or more, so NccSetupExecutor's
                    // constructor accepts it.
                    if (0x300 <= version)
                        executor = new SetupExecutorSNMP(version);
                    else
                        executor = new NccSetupExecutor(version);
                    data.putInt("msg_version", version);
                    break;
                case 2 /*MSG_FETCH_APLIST*/:
                    inProgress = true;
                    // Requests 2 through 6 use executor, so they rely on request 1 having run
                    // first; before that executor is null.
                    data.putParcelableArray("msg_apinfos", executor.fetchApInfoList());
                    break;
                case 3 /*MSG_SEND_APINFO*/:
                    executor.sendApInfo((ApInfo) arg);
                    inProgress = false;
                    networkManager.finishRestore();
                    pending = false;
                    break;
                case 6 /*MSG_EXECUTE_DIRECT_SETUP*/:
                    inProgress = true;
                    PrinterApInfo printerAP = executor.executeDirectSetup(((Boolean) arg).booleanValue());
                    inProgress = false;
                    directHelper = new ApConnector(appContext, 2);
                    // Only a connected result clears pending and attaches the printer AP info; for
                    // any other result pending stays set so the block below restores Wi-Fi.
                    switch (directHelper.connect(printerAP.getSsid(), printerAP.getPassword())) {
                        case 1 /*CONNECTED*/:
                            pending = false;
                            data.putParcelable("msg_printerap", printerAP);
                    }
                    // Direct setup ends the session like a commit or cancel
                    if (pending) {
                        networkManager.finishRestore();
                        pending = false;
                    }
                    handlerThread.quit();
                    break;
                case 4 /*MSG_FETCH_PRINTERAP*/:
                    inProgress = true;
                    data.putParcelable("msg_printerap", executor.fetchPrinterApInfo());
                    break;
                case 5 /*MSG_SEND_PRINTERAP*/:
                    executor.sendPrinterApInfo((PrinterApInfo) arg);
                    inProgress = false;
                    networkManager.finishRestore();
                    pending = false;
                    break;
                case 7 /*MSG_COMMIT_SETUP*/:
                case 8 /*MSG_CANCEL_SETUP*/:
                    // The executor is told to cancel only while a session is open; code 8 passes
                    // true and code 7 passes false, and its errors are ignored so the restore and
                    // thread quit still happen.
                    if (inProgress)
                        try {
                            executor.cancel(what == 8);
                        } catch (SetupException e) {
                        }
                    inProgress = false;
                    if (pending) {
                        networkManager.finishRestore();
                        pending = false;
                    }
                    // After the looper quits, later dispatch calls post to a dead looper and never
                    // run, so this ends the manager's usable life.
                    handlerThread.quit();
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } catch (SetupException e) {
            Logger.error(e.toString());
            status = e.getCode();
        }

        // A reply message is sent for every request handled here, failures included, with the
        // status carried in the data bundle.
        Message message = handler.obtainMessage(what);
        data.putInt("msg_status", status);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Polls getVersion every 500 ms until the 40-second CountdownTimer reports expiry; a cancel
     * ends it with code 2, and a timeout ends it with code -2.
     */
    private int detectVersion() throws SetupException {
        BaseSetupExecutor executor = new BaseSetupExecutor(-1);
        CountdownTimer timer = new CountdownTimer(40000);

        while (!timer.restartIfExpired()) {
            if (cancelled)
                throw new SetupException(2);
            int result = executor.getVersion();

            if (0x100 <= result)
                return result;
            NetUtils.sleepMillis(500);
        }
        Logger.error("");
        throw new SetupException(-2);
    }

    public void startApSetup(@NonNull String ssid, String password) {
        ApInfo info = new ApInfo();
        info.setSsid(ssid);
        info.setPassword(password);
        // Set before the request is queued, so isBusy turns true at once on the calling thread.
        pending = true;
        dispatch(0, info);
    }

    public void sendApInfo(@NonNull ApInfo info) {
        dispatch(3, info);
    }

    public void executeDirectSetup(boolean commitSkipped) {
        dispatch(6, commitSkipped);
    }

    public boolean isNccSupported() {
        // Stays false until a version of 0x110 or more is detected; before requestVersion, version
        // is -1.
        return 0x110 <= version;
    }

    public boolean isBusy() {
        // Busy when either flag is set, but a cancelled manager always reports false.
        return (inProgress | pending) && !cancelled;
    }

    public void requestVersion() {
        dispatch(1, null);
    }

    public void fetchApInfoList() {
        dispatch(2, null);
    }

    /**
     * Only the first call acts: it stops both connectors at once on the calling thread, then
     * queues request 8, which runs after any request already in progress.
     */
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            apHelper.cancel();
            if (null != directHelper)
                directHelper.cancel();
            dispatch(8, null);
        }
    }
}
