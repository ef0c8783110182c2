package jp.co.fenrovex.bsd.ad.sdk.extension.printer;

import android.app.Activity;
import android.os.Handler;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

public class PrintJobRunner {
    private volatile boolean running = false;
    private volatile boolean cancelled = false;
    private volatile PrintJob poller = null;

    private int result;
    private PrinterSettings config;

    /**
     * Private Automatic Print functions.
     *
     * This method executes a blocking job and may not return for a long time.
     *
     * @param options automatic print options
     * @param config printer configuration.
     * @return automatic print results.
     */
    private int runAutoPrint(Activity mainActivity, AutoPrintOptions options, PrinterSettings config) {

        // Returns 1 on success, -1 for poll status 3 or 8, -2 for other failures, -3 without
        // capability XML, -4 when cancelled, or 2 or 3 for some CLSS errors.
        boolean isfirstcall = true;
        int printStatus;

        String xml = config.getCapPrintData();
        if (xml == null) {
            return -3;
        }

        // Polls until status 6. Status 2 repeats after a 2 s wait, and any other status ends the
        // run.
        while (true) {

            if (cancelled) {
                return -4;
            }

            // A fresh job on each pass, kept in poller so that cancel() stops the one now running.
            poller = new PrintJob();

            printStatus = poller.printWithPrecheck(mainActivity, config, null, isfirstcall);

            if (isfirstcall) {
                isfirstcall = false;
            }

            if (printStatus == 6) {

                break;
            } else if (printStatus == 2) {

                // poll again after a short wait
                NetUtils.sleepMillis(2000);
            } else if (printStatus == 3 || printStatus == 8) {

                return -1;
            } else if (printStatus == 7) {

                // cancelled
                return -4;
            } else {

                // other error
                return -2;
            }
        }

        // A cancel may arrive during the poll that returned 6.
        if (cancelled) {

            return -4;
        }

        CLSSStatusResponsePrint resp = poller.getPrintStatus();
        if (resp == null || resp.xml == null) {

            return -2;
        }

        config.setPrintStatus(resp.xml);

        try {
            CLSSUtility util = new CLSSUtility();
            CLSSPrintSettingsInfo settings = null;
            CLSSPrintSettingsInfo inputSettings = new CLSSPrintSettingsInfo();
            inputSettings.init();

            // Modes 0 and 1 add the borderless choice plus media type or paper size. Modes 2 and 3
            // use the two XML documents alone. Mode 65535 uses only the capability XML and the
            // given values, passed as mode 0.
            switch (options.mode) {

            case 0:
                inputSettings.borderlessprint = options.borderless;
                inputSettings.mediatype = options.mediaType;
                settings = util.getAutoPrintSettings(
                    options.mode, xml, resp.xml, inputSettings);
                break;
            case 1:
                inputSettings.borderlessprint = options.borderless;
                inputSettings.papersize = options.paperSize;
                settings = util.getAutoPrintSettings(
                    options.mode, xml, resp.xml, inputSettings);
                break;
            case 2:
            case 3:
                settings = util.getAutoPrintSettings(
                    options.mode, xml, resp.xml);
                break;
            case 65535:
                settings = util.getAutoPrintSettings(
                    0,
                    options.mediaType,
                    options.paperSize,
                    options.borderless,
                    xml);
                break;
            default:
                Logger.error("");
                return -2;
            }

            if (settings == null) {
                return -2;
            }

            config.setImgSettings(settings.papersize, settings.mediatype,
                settings.borderlessprint, settings.colormode,
                settings.duplexprint);
            config.setImgAutoSetting(options.mode);

            config.setDocSettings(settings.papersize, settings.mediatype,
                settings.borderlessprint, settings.colormode,
                settings.duplexprint);
            config.setDocAutoSetting(options.mode);

        } catch (CLSS_Exception e) {
            Logger.error(e.rtn + "");
            // -17 maps to 2. -7 maps to -3 in modes 2 and 3 and to 3 in the others.
            if (e.rtn == -17) {
                return 2;
            } else if (e.rtn == -7) {
                switch (options.mode){
                case 2:
                case 3:
                    return -3;
                default:
                    return 3;
                }
            } else {
                return -2;
            }
        }
        return 1;
    }

    /**
     * Returns the result of the most recent operation.
     *
     * @return print result.
     */
    public int getResult() {
        return result;
    }

    /**
     * Start printing job.
     *
     * This part of the code forks a new thread, you should not discard the
     * activity given.
     *
     * @param activity main activity
     * @param options print options.
     * @param config printer config.
     * @param handler this handler will receive 3 msg values. Message#what=1 is
     *            sent when the process is about to start, =3 when the check
     *            is done and printing begins, and =2 when it has ended.
     * @param checkPrinter true to check if the printer is valid.
     */
    public synchronized void start(final Activity activity,
        final AutoPrintOptions options, final PrinterSettings config,
        final Handler handler, final boolean checkPrinter) {

        // Only one job at a time: a second call while the worker is running throws.
        if (running || activity == null || handler == null || config == null) {
            Logger.error("");
            throw new IllegalArgumentException("parameter error");
        }
        running = true;

        // Clears the state of a previous job, so a cancel from before this call no longer applies.
        result = -2;
        cancelled = false;

        // call ui side
        handler.sendEmptyMessage(1);

        // move it to the background thread
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean doJob = false;
                if (!cancelled) {
                    if (checkPrinter) {
                        String addr = NetUtils.getBroadcastAddress(activity);

                        // The job runs only when searchDevice returns 0 for the broadcast address.
                        if (config.searchDevice(addr) == 0) {
                            doJob = true;
                        }
                    } else {
                        doJob = true;
                    }

                    if (doJob) {
                        // check done, ask user to wait in the mean time
                        handler.sendEmptyMessage(3);
                        config.loadConnectedApparatusName(activity);
                        int r = runAutoPrint(activity, options, config);
                        result = cancelled ? -4 : r;
                        // Config is saved and kept unless the run ended with -2.
                        if (result != -2) {
                            new PrinterStore(activity).savePrinter(config, true);
                            PrintJobRunner.this.config = config;
                        }
                    } else {
                        // A failed address check reports -1, and a cancel during the check reports
                        // -4.
                        if (cancelled) {
                            result = -4;
                        } else {
                            result = -1;
                        }
                    }
                }

                // wait a moment before reporting completion
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger.error(e.toString());
                }

                // Message 2 is sent on every path, including cancel and failure.
                handler.sendEmptyMessage(2);
                synchronized (PrintJobRunner.this) {
                    running = false;
                }
            }
        });
        t.start();
    }

    /**
     * Cancels the print job.
     */
    public synchronized void cancel() {
        if (!running) {
            return;
        }
        // The flag is checked between polls and before settings are computed.
        cancelled = true;
        if (poller != null) {
            poller.cancel();
        }
        result = -4;
    }
}
