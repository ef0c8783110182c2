/*
 * Runs at most one print at a time across all instances: startPrint claims a static flag under a
 * static lock, calls onStart, then delegates to executePrint. executePrint requires the
 * reserve-finished preference and picks one of two paths. If there is no insert status, it
 * restores Wi-Fi and waits a fixed 6 seconds. Otherwise it starts a ConnectThread whose completion
 * posts onFinish(true) to the handler, after an extra 6-second wait with a progress dialog when
 * isForceUnstable is set. These completion paths clear the printing flag inside runnables posted
 * to the handler. Any exception in startPrint reports onFinish(false) and clears the flag at once.
 * executePrint clears the reserve preference after launching work, so setReserveFinish must be
 * called again before the next print.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.connect.ConnectThread;
import jp.co.fenrovex.bsd.ad.sdk.extension.connect.ConnectThread.CompletionCallback;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

/**
 * The helper class for execution from printing to wait completion.
 *
 * This class have an synchronization between multi threads.
 */
public class PrintFlowHelper {
    /**
     * The start processing callback that is called by
     * the sequence of start processing when the thread execution condition is satisfied.
     */
    public static interface PrintCallback {
        void onStart();

        void onFinish(boolean isSuccess);
    }

    /**
     * Print execution flag.
     * ture: fetching
     * false: no fetching
     */
    private static boolean printing = false;
    /**
     * Because the lock is static, it guards the static printing flag for every helper instance.
     * The instance-level synchronized on startPrint alone would not do that.
     */
    private static final Object lock = new Object();

    private Context context;

    /**
     * Constructor.
     *
     * @param context
     */
    public PrintFlowHelper(Context context) {
        this.context = context;
    }

    /**
     * Wifi reconnect waiting.
     */
    private void waitForCompletion(final Handler handler, WifiController wifi, final PrintCallback callback) throws Exception {
        // Shows a progress dialog and calls finishRestore. Then, after 6000 ms on a TimeoutThread,
        // it posts a runnable to the handler that calls onFinish(true), dismisses the dialog and
        // releases the printing flag, in that order.
        if (wifi == null) {
            Logger.error("");

            throw new Exception();
        }

        final AlertDialog progress = DialogFactory.createProgressDialog(context, context.getString(R.string.n13_4_msg_wait), false);
        progress.show();

        wifi.finishRestore();

        final int NETWORK_UNSTABLE_WAIT = 6000;
        // The timeout callback runs on the background thread, so the dialog and the callback are
        // handed to the handler's thread with post.
        new TimeoutThread(NETWORK_UNSTABLE_WAIT, new CompletionCallback() {
            @Override
            public void onComplete() {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("finish");
                            /** Callback (Finish)*/
                            if (callback != null) {
                                callback.onFinish(true);
                            }

                            progress.dismiss();

                            synchronized (lock) {
                                printing = false;
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reserve finish check(NFCProc table)
     *
     * @return       flag
     */
    public boolean isReserveFinished() {
        // Returns false if the preference was never written.
        return context.getSharedPreferences("nfc.proc", Context.MODE_PRIVATE).getBoolean("preferences.reserve.finish.nfc.proc", false);
    }

    /**
     * Starts printing unless a print is already running.
     *
     * @param handler              handler
     * @param settings             settings when print
     * @param isConnectMainThread  connect thread flag
     * @param isInsertStatus       status insert flag
     * @param isReserve            reserve flag
     * @param isForceUnstable      force unstable flag
     * @param callback             callback
     * @return                     medthod execution success or failure
     */
    public synchronized boolean startPrint(Handler handler
            , PrinterSettings settings
            , boolean isConnectMainThread
            , boolean isInsertStatus
            , boolean isReserve
            , boolean isForceUnstable
            , PrintCallback callback) {

        // Checking and setting the flag together under the lock means a second concurrent call
        // gets false without starting anything.
        synchronized (lock) {
            if (printing) {
                return false;
            }
            printing = true;
        }

        try {
            if (context == null) {
                Logger.error("");

                throw new IllegalArgumentException();
            }

            /** Callback (Start)*/
            if (callback != null) {
                callback.onStart();
            }

            // When executePrint returns true, printing stays true until an asynchronous completion
            // clears it.
            return executePrint(handler, settings, isConnectMainThread, isInsertStatus, isReserve, isForceUnstable, callback);
        } catch (Exception e) {
            /** Callback (Finish)*/
            if (callback != null) {
                // Reports failure before releasing the flag. Because of this, startPrint also
                // returns false after an error, the same result as for a busy call.
                callback.onFinish(false);
            }

            synchronized (lock) {
                printing = false;
            }
        }

        return false;
    }

    /**
     * Set the reserve completion(NFCProc table)
     */
    public synchronized void setReserveFinish() {
        // commit writes the value synchronously before returning.
        context.getSharedPreferences("nfc.proc", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("preferences.reserve.finish.nfc.proc", true)
                .commit();
    }

    /**
     * Executes print and waits for completion of reconnect.
     *
     * @param handler  handler
     * @param settings printer settings
     * @return         method execution success or failure
     */
    public boolean executePrint(Handler handler, PrinterSettings settings, boolean isConnectMainThread, boolean isInsertStatus, boolean isReserve, boolean isForceUnstable, final PrintCallback callback) throws Exception {
        // The reserve-finished preference is a precondition; without it the exception leads
        // startPrint to call onFinish(false).
        if (!isReserveFinished()) {
            throw new Exception();
        }

        final WifiController WIFI = new WifiController(context, true);
        if (handler == null) {
            Logger.error("");

            throw new IllegalArgumentException();
        }

        final int NETWORK_UNSTABLE_WAIT = 6000;
        if (!isInsertStatus) {
            waitForCompletion(handler, WIFI, callback);
        } else {
            CompletionCallback completionCallback = null;
            // In this path the dialog is shown at once, and the extra 6-second wait begins only
            // when the connect thread reports completion. The dialog is dismissed before onFinish
            // here, unlike in waitForCompletion.
            if (isForceUnstable) {
                final AlertDialog progress = DialogFactory.createProgressDialog(context, context.getString(R.string.n13_4_msg_wait), false);
                progress.show();

                completionCallback = new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        new TimeoutThread(NETWORK_UNSTABLE_WAIT, new CompletionCallback() {
                            @Override
                            public void onComplete() {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.dismiss();

                                            /** Callback (Finish)*/
                                            if (callback != null) {
                                                callback.onFinish(true);
                                            }

                                            synchronized (lock) {
                                                printing = false;
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                };
            } else {
                completionCallback = new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    /** Callback (Finish)*/
                                    if (callback != null) {
                                        callback.onFinish(true);
                                    }

                                    synchronized (lock) {
                                        printing = false;
                                    }
                                }
                            });
                        }
                    }
                };
            }

            // The completion callback chosen above is handed to the connect thread, and the other
            // flags are passed through unchanged.
            ConnectThread thread = new ConnectThread(context, WIFI, isConnectMainThread, false, isReserve, settings, completionCallback);
            thread.start();
        }

        /** Clear the reserve completion flag */
        clearReserveFinish();

        // The reserve flag has already been cleared here, while the connect or timeout work may
        // still be running.
        return true;
    }

    /**
     * Clear reserve finish(NFCProc table)
     */
    public synchronized void clearReserveFinish() {
        context.getSharedPreferences("nfc.proc", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("preferences.reserve.finish.nfc.proc", false)
                .commit();
    }

    /**
     * Measures the elapsed time and call back.
     */
    private static class TimeoutThread extends Thread {
        private int timeoutMillis = 0;
        private CompletionCallback callback;

        /**
         * @param timeoutMillis   time to watch
         * @param callback        comlpetion callback
         */
        public TimeoutThread(int timeoutMillis, CompletionCallback callback) {
            this.timeoutMillis = timeoutMillis;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Polls the countdown in a tight loop until restartIfExpired reports true, then runs
            // the callback on this same thread.
            CountdownTimer timer = new CountdownTimer(timeoutMillis);
            while (!timer.restartIfExpired()) {
            }

            if (callback != null) {
                callback.onComplete();
            }
        }
    }
}
