/*
 * Lists printers found on the local network and registers the one the user picks. Showing the
 * detecting dialog starts a PrinterSearchThread. That thread waits for the bound SearchService,
 * runs the search methods and posts numbered status codes to SearchMessageHandler, whose
 * handleStatus collects found printers into printers; when the dialog closes, its dismiss listener
 * copies them into the list view. A tapped row posts code 4, which runs fetchPrinterInfo and then
 * loadPrinterInfo on worker threads, each reporting back with a new code until selectPrinter
 * stores the printer and finishes. onPause pauses the handler, stops the search and closes every
 * dialog, and onResume resets state and searches again.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import jp.co.fenrovex.bsd.ad.amazonsns.StringEncoder;
import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ActivityPrefs;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingFlag;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SNMPSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchManager;
import jp.co.fenrovex.bsd.ad.sdk.core.search.UdpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.CanonSsidUtil;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.search.SearchService;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.progress.NonCancelableProgressDialog;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiMonitor;
import app.device.DeviceInfo;

public class SearchActivity extends NfcBaseActivity2 {
	/**
	 * Holds the registered printer; selectPrinter either updates it in place or replaces it.
	 */
	private final PrinterStore printerStore = new PrinterStore(this);
	private Handler uiHandler = new Handler();
	/**
	 * Every numbered status code, from worker threads and dialog buttons alike, arrives here and
	 * is passed to handleStatus on the main thread.
	 */
	private SearchMessageHandler activityHandler = new SearchMessageHandler(this);
	private Intent serviceIntent = null;
	/**
	 * Printers from the current search in arrival order. The click handler reads this list by row
	 * position, so rows must be added in the same order.
	 */
	private ArrayList<DeviceInfo> printers = new ArrayList<DeviceInfo>();
	private AlertDialog wifiOffDialog;
	private AlertDialog guideDialog;
	/**
	 * True between codes 1 and 3; code 2 adds a printer only while this is set.
	 */
	private boolean searching;
	private PrinterListAdapter printerAdapter;
	private ProgressDialog detectingDialog;
	/**
	 * Bitwise OR of the method values reported to onStatus. -1 marks the search as finished or the
	 * screen as paused, and further status reports are then ignored.
	 */
	private int detectedMask = 0;
	/**
	 * Set when the setup activity returns a setup type. It drops search listener 4 and lowers the
	 * required mask from 7 to 3.
	 */
	private boolean directSetup = false;
	/**
	 * Setup type returned by the setup activity, -1 when none; logPrinterSelection logs setup
	 * counters only for 0, 1 and 2.
	 */
	private int setupType;
	/**
	 * The ShowPSelect counter is written at the next onPause and the flag is then cleared, so one
	 * visit logs it once.
	 */
	private boolean showLogPending = false;
	/**
	 * Set by the info dialog's cancel button or by the connect listener. The next result code (5
	 * to 9 or 11) clears it and only closes the canceling dialog instead of acting on the result.
	 */
	private boolean cancelRequested = false;
	private final PrintJob printerConnector = new PrintJob();
	/**
	 * True while the setup activity launched from onCreate is in front. onResume builds nothing
	 * then, and an unsuccessful result from that setup also finishes this activity.
	 */
	private boolean goesToSetupScreen;
	/**
	 * Set to 1 when a result for request 1 arrives, so the following onResume skips the wifi-off
	 * dialog once; onPause sets it back to 0.
	 */
	private int setupResult;
	private PrinterSearchThread searchThread;
	/**
	 * Static together with searchLock, so only one search runs at a time across all instances of
	 * this activity.
	 */
	private static boolean searchRunning = false;
	private static final Object searchLock = new Object();
	
	private WifiMonitor wifiMonitor;
	private SearchService searchService;
	/**
	 * Credentials returned by the setup activity. On a successful selection they are stored
	 * encoded in the printer, then cleared so they are applied only once.
	 */
	private String directSsid = null;
	private String directPassword = null;
	
	private ProgressDialog getInfoDialog;
	private AlertDialog disconnectDialog;
	private AlertDialog getInfoFailedDialog;
	private AlertDialog noSupportDialog;
	private AlertDialog staleDialog;
	private AlertDialog idleDialog;
	private ProgressDialog cancelingDialog;
	private AlertDialog moveToOipDialog;
	private AlertDialog installOipDialog;
	private AlertDialog skipRegistDialog;
	
	/**
	 * PrinterSearchThread polls searchService until the binding sets it. It returns to null when
	 * the service disconnects.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			SearchService.LocalBinder binder = (SearchService.LocalBinder) service;
			searchService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			searchService = null;
		}
	};

    /**
     * Builds the detecting dialog. A waitMillis of 0 keeps it open until the search completes and
     * onStatus closes it; for example, 1000 makes it close itself one second after showing.
     * Negative values are treated as 0. Closing it, by any route, refreshes the printer list.
     */
    private ProgressDialog createDetectingDialog(int waitMillis) {
        if (waitMillis <= 0) {
            waitMillis = 0;
        }
        final int waitTime = waitMillis;

        final ProgressDialog dialog = new NonCancelableProgressDialog(this);
        dialog.setMessage(getString(R.string.n203_9_printer_detecting));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // AlertDialog buttons close the dialog after their listener runs, so Cancel with a null
        // listener just closes the dialog, which runs the dismiss listener below.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.n6_3_cancel), (DialogInterface.OnClickListener) null);
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(final DialogInterface d) {
                // The delay runs off the main thread. The dismiss is posted back through uiHandler
                // because dialogs must be touched on the main thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (isActivityActive()) {
                        	// A new thread starts only when there is none, or the last one was
                        	// asked to stop or has ended. Showing the dialog again during a
                        	// running search keeps that search.
                        	if (searchThread == null || searchThread.stopped || !searchThread.isAlive()) {
                        		searchThread = new PrinterSearchThread(activityHandler);
                        		searchThread.start();
                        	}
                            // With 0, no timed dismiss is scheduled.
                            if (waitTime != 0) {
                                NetUtils.sleepMillis(waitTime);

                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (d != null) {
                                            d.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        });

        // Rebuilds the list view from printers each time the dialog closes, whether it was closed
        // by onStatus, by the timer, by Cancel or by dismissDialogs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	public void onDismiss(DialogInterface d) {
        		final ListView printerList = (ListView)findViewById(R.id.search_printer_list);
        		final TextView message = (TextView)findViewById(R.id.search_message);
        		int printerCount = printers.size();
        		
        		if (printerCount > 0) {
    	            // For example, with 3 entries in printers the detected-printer text is
    	            // formatted with 3; Locale.ENGLISH keeps the digits ASCII.
    	            message.setText(String.format(Locale.ENGLISH, getString(R.string.n212_3_detected_printer), printers.size()));
    	            printerList.setVisibility(View.VISIBLE);
        		} else {
        			message.setText(getString(R.string.n212_4_printer_not_found));
        			printerList.setVisibility(View.INVISIBLE);
        		}
        		
        		printerAdapter.clear();
        		
        		for (DeviceInfo printerInfo : printers) {
        			// Only PrinterSettings entries get a row. The row shows the nickname, followed
        			// by the IP address in parentheses when one is known.
        			if (printerInfo instanceof PrinterSettings) {
        				PrinterSettings pixusPrinter = (PrinterSettings) printerInfo;
        				String printerName;
        				
        				printerName = pixusPrinter.getNickname();
        				if (printerInfo.getIpAddress() != null) {
        					printerName += " (" + printerInfo.getIpAddress() + ")";
        				}
        				printerAdapter.addPrinter(printerName, R.drawable.id1001_07_1); 
        			}
        		}
    			printerAdapter.notifyDataSetChanged();
        	}
        });

        return dialog;
    }

	/**
	 * Dispatches the numbered status codes on the main thread: 1 to 3 track the search, 4 starts a
	 * selection, 5 loads the printer's information, and 6 to 9 and 11 report how a selection
	 * ended. Code 10 comes from the cancel button.
	 */
	private void handleStatus(int messenger, DeviceInfo printer) {
		switch (messenger) {
		case 1:
			searching = true;
			break;
		case 2:
			if (searching) {
				// Code 2 is ignored outside a search; inside one, a null printer throws.
				if (printer == null)
					throw new IllegalArgumentException("printer cannot be null");
				// Printers already listed, or handed to the searcher instead, are skipped; the
				// others get their connection type refreshed before they are added.
				if (shouldAddPrinter(printer)) {
					refreshPrinterState(printer);
					printers.add(printer);
				}
			}
			break;
		case 3:
			searching = false;
			break;
		case 4:
			// A new attempt starts from a clear cancel state, so a cancel left over from an
			// earlier attempt cannot swallow this one.
			cancelRequested = false;
			// For connection type 2 the progress dialog is deferred to case 5, after
			// connectToPrinter has reported back.
			if (((PrinterSettings) printer).getConnectionType() != 2 && !getInfoDialog.isShowing()) {
				getInfoDialog.show();
			}
			fetchPrinterInfo((PrinterSettings) printer);
			break;
		case 5:
			// After a cancel, this code and each later result code only clear the flag and close
			// the canceling dialog; the worker's result is dropped.
			if (cancelRequested) {
				cancelRequested = false;
				if (cancelingDialog.isShowing()) {
					cancelingDialog.dismiss();
				}
				break;
			}
			if (((PrinterSettings) printer).getConnectionType() == 2 && !getInfoDialog.isShowing()) {
				getInfoDialog.show();
			}
			loadPrinterInfo((PrinterSettings) printer);
			break;
		case 6:
			if (cancelRequested) {
				cancelRequested = false;
				if (cancelingDialog.isShowing()) {
					cancelingDialog.dismiss();
				}
				break;
			}

			// Success: selectPrinter has already run on the worker thread before code 6 was
			// posted.
			if (getInfoDialog.isShowing()) {
				getInfoDialog.dismiss();
			}
			break;

		// Support level 1. getPackageInfo throws NameNotFoundException when the other app is not
		// installed, leaving shareInstalled false.
		case 11:
			if (cancelRequested) {
				cancelRequested = false;
				if (cancelingDialog.isShowing()) {
					cancelingDialog.dismiss();
				}
				break;
			}

			if (getInfoDialog.isShowing()) {
				getInfoDialog.dismiss();
			}

			PackageManager pm = getPackageManager();
			boolean shareInstalled = false;

			try {
				pm.getPackageInfo("jp.co.fenrovex.bsd.ad.pixmaprint", PackageManager.GET_ACTIVITIES);
				shareInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
				/* nothing to do. */
			}

			if (shareInstalled) {
				moveToOipDialog = createMoveToOipDialog(printer);
				moveToOipDialog.show();
			} else {// Opens the market of OIP.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.co.fenrovex.bsd.ad.pixmaprint"));
				// Without the app, the install offer appears only if some activity can open the
				// store link; otherwise a plain message is shown.
				List<ResolveInfo> share = pm.queryIntentActivities(intent, 0);
				if (share.size() > 0) {// Google Play is installed.
					installOipDialog = createInstallOipDialog(printer);
					installOipDialog.show();
				} else {
					DialogFactory.createMessageDialog(this, getString(R.string.n22_15_msg_no_share)).show();
				}
			}

			break;
		case 7:
			if (cancelRequested) {
				cancelRequested = false;
				if (cancelingDialog.isShowing()) {
					cancelingDialog.dismiss();
				}
				break;
			}

			if (getInfoDialog.isShowing()) {
				getInfoDialog.dismiss();
			}

			// Connection or information failure; the dialog's retry button posts code 4 again with
			// the same printer.
			disconnectDialog = createDisconnectDialog((PrinterSettings) printer);
			disconnectDialog.show();
			break;
		case 8:
			if (cancelRequested) {
				cancelRequested = false;
				if (cancelingDialog.isShowing()) {
					cancelingDialog.dismiss();
				}
				break;
			}

			if (getInfoDialog.isShowing()) {
				getInfoDialog.dismiss();
			}

			// Reached when fetchDeviceStatus reported 8; this dialog offers the same retry.
			getInfoFailedDialog = createGetInfoFailedDialog((PrinterSettings) printer);
			getInfoFailedDialog.show();
			break;
		case 9:
			if (cancelRequested) {
				cancelRequested = false;
				if (cancelingDialog.isShowing()) {
					cancelingDialog.dismiss();
				}
				break;
			}

			if (getInfoDialog.isShowing()) {
				getInfoDialog.dismiss();
			}

			noSupportDialog.show();
			break;
		// Posted by the info dialog's cancel button. It swaps the info dialog for the canceling
		// dialog until the worker's result code arrives and closes it.
		case 10:
			if (cancelRequested) {
				if (getInfoDialog.isShowing()) {
					getInfoDialog.dismiss();
				}
				cancelingDialog.show();
			}
			break;
		}
	}
	
    /**
     * For connection type 2, the connected name is the printer's nickname; for other types it is
     * loaded through loadConnectedApparatusName.
     */
    private void saveConnectedSsid(DeviceInfo printer) {
		if (printer instanceof PrinterSettings) {
			PrinterSettings printerSettings = (PrinterSettings) printer;
			if (printerSettings.getConnectionType() == 2)
				printerSettings.setConnectedApparatusName(printerSettings.getNickname());
			else
				printerSettings.loadConnectedApparatusName(this);
		}
	}

    /**
     * Records usage counters under the model name. Setup counters are set only for setupType 0, 1
     * or 2, connection counters only for types 0, 1 or 2, and flush writes them all at the end.
     */
    private void logPrinterSelection(DeviceInfo printer) {
        AlmManager alm = AlmManager.getInstance();

        String printerToken = AlmManager.getModelName(printer);

        switch (setupType) {
            case 0 : {
                alm.setIntValue("CablelessOKAP", 1);
            } break;

            case 1 : {
                alm.setIntValue("CablelessOKInfra", 1);
            } break;

            case 2 : {
                alm.setIntValue("CablelessOKAuto", 1);
            } break;
        }

        alm.setValueWithIndex("PrinterSelectDev", printerToken, 1);

        if (printer instanceof PrinterSettings) {
            PrinterSettings printerSettings = (PrinterSettings) printer;
            switch (printerSettings.getConnectionType()) {
                case 0 : {
                    alm.setValueWithIndex("ConWifiDev", printerToken, 1);
                }break;

                case 1 : {
                    alm.setValueWithIndex("ConAPDev", printerToken, 1);
                }break;

                case 2 : {
                    alm.setValueWithIndex("ConDirectWifiDirect", printerToken, 1);
                }break;
            }
        }

        alm.flush();
    }

	/**
	 * Runs either on the loadPrinterInfo worker or from a tap on the already registered printer.
	 * If the same printer is chosen, fresh values are copied into the stored one; otherwise the
	 * old printer is removed and the new one saved. Either way the activity finishes with the
	 * RESULT_CANCELED set in onCreate.
	 */
	private void selectPrinter(PrinterSettings printer) {
		saveConnectedSsid(printer);

		PrinterSettings existingPrinter = printerStore.getPrinter();
		if (printer.equals(existingPrinter)) {
			copyPrinterSettings(existingPrinter, printer);
			printerStore.savePrinter(existingPrinter, false);
		}
		else {
			if (existingPrinter != null) {
				printerStore.removePrinter(existingPrinter);
			}

			printerStore.saveSettings(printer);
			ActivityPrefs.savePrinterTimestamp(this);

			// The store's selection runs only if ProcessingFlag.tryBegin succeeds; otherwise the
			// settings are still saved but selectPrinter on the store is skipped.
			if (ProcessingFlag.tryBegin()) {
				printerStore.selectPrinter(printer);
				ProcessingFlag.end();
			}
		}

        logPrinterSelection(printer);
		finish();
	}

	/**
	 * Rejects printers already in printers, judged by equals.
	 */
	private boolean shouldAddPrinter(DeviceInfo device) {
		boolean shouldAdd = true;
		if (printers.contains(device)) {
			shouldAdd = false;
		} else {
			PrinterSettings printer = PrinterSettings.asPrinter(device);
			if (printer != null && printer.getConnectionType() == 2) {
				String currentBssid = WifiHelper.getBssid(this);
				if (currentBssid != null) {
					// A type 2 printer whose MAC matches the current BSSID, ignoring case, is not
					// listed; it is passed to checkGroupThenNotify with uiHandler instead. A null
					// BSSID lets the printer be added.
					if (currentBssid.equalsIgnoreCase(printer.getMacAddress())) {
						getSearcher().checkGroupThenNotify(printer.getMacAddress(), uiHandler, null);
						shouldAdd = false;
					}
				}
			}
		}
		return shouldAdd;
	}

	/**
	 * The connection type becomes 1 when the device is on the printer's own access point (its
	 * BSSID is the printer's MAC) and 0 otherwise. Type 2 is left alone here; fetchPrinterInfo
	 * sets it to 2 after connecting.
	 */
	private void refreshPrinterState(DeviceInfo printerInfo) {
		if (printerInfo instanceof PrinterSettings) {
			PrinterSettings printer = (PrinterSettings) printerInfo;
			if (printer.getConnectionType() != 2) {
				if (printer.isSelectedPrinter(this)) {
					printer.setConnectionType(1);
				} else {
					printer.setConnectionType(0);
				}
			}
		}
	}

	/**
	 * First step of selection: make the printer reachable. Type 2 connects through
	 * connectToPrinter; the others resolve their address on a worker thread. Success posts 5,
	 * which leads to loadPrinterInfo; failure posts 7.
	 */
	private void fetchPrinterInfo(final PrinterSettings printer) {
		if (printer.getConnectionType() == 2) {
			// The listener's cancel flag is copied into cancelRequested, so a cancel made during
			// connecting suppresses the result handling in handleStatus.
			connectToPrinter(printer, new PrinterBaseActivity.PrinterSelectedListener() {

				@Override
				public void onPrinterResult(PrinterSettings obj, boolean cancel) {
					cancelRequested = cancel;
					PrinterSettings resultPrinter = obj;
					int messenger;

					// A null result means the connection failed; code 7 goes out with the original
					// printer, and the error counter uses its nickname.
					if (obj == null) {
						resultPrinter = printer;
						messenger = 7;
						AlmManager.getInstance().setValueWithIndex("PSelectGetInfoIpErr", printer.getNickname(), 1).flush();
					} else {
						messenger = 5;
						resultPrinter.setConnectionType(2);
					}

					Message msg = activityHandler.obtainMessage();
					Bundle bundle = new Bundle();

					bundle.putInt("messenger", messenger);
					msg.setData(bundle);
					msg.obj = resultPrinter;
					activityHandler.sendMessage(msg);
				}
			}, false, false);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int messenger = 5;

					// searchDevice returns 0 on success. For example, 0 keeps code 5, and any
					// other value sends code 7 and logs an address error.
					int result = printer.searchDevice(NetUtils.getBroadcastAddress(SearchActivity.this));
					if (result != 0) {
						messenger = 7;
						String printerToken = AlmManager.getModelName(printer);
						AlmManager.getInstance().setValueWithIndex("PSelectGetInfoIpErr", printerToken, 1).flush();
					}

					Message msg = activityHandler.obtainMessage();
					Bundle bundle = new Bundle();

					bundle.putInt("messenger", messenger);
					msg.setData(bundle);
					msg.obj = printer;
					activityHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Yes opens a named activity in another package by explicit class name; if it cannot be found,
	 * the exception is only logged.
	 */
	private AlertDialog createMoveToOipDialog(DeviceInfo printer) {
		return new AlertDialogBuilder(this).setMessage(R.string.n107_1_move_oip_app)
				.setPositiveButton(R.string.n69_28_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent debugIntent = new Intent();
							debugIntent.setClassName("jp.co.fenrovex.bsd.ad.pixmaprint", "jp.co.fenrovex.bsd.ad.pixmaprint.EulaActivity");
							launchIntentKeep(debugIntent);
						} catch (ActivityNotFoundException e) {
							Logger.error(e.toString());
						}
					}
				}).setNegativeButton(R.string.n69_29_no, null).create();
	}

	/**
	 * Reads status and capabilities on a worker thread, starting from code 8. fetchDeviceStatus
	 * has a 2 s timer: 6 continues, 8 keeps code 8, and anything else gives 7. refreshCapabilities
	 * then gives 1 for code 9 and any other nonzero for code 7. A nonzero resolveDuplexType gives
	 * 7. Support level 2 selects the printer with code 6, level 1 gives 11, and any other level
	 * gives 7.
	 */
	private void loadPrinterInfo(final PrinterSettings printer) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int messenger = 8;
				int result;
				String printerToken = AlmManager.getModelName(printer);

				result = printerConnector.fetchDeviceStatus(SearchActivity.this, printer, new CountdownTimer(2 * 1000));
				if (result == 8) {
					AlmManager.getInstance().setValueWithIndex("PSelectGetInfoBusy", printerToken, 1).flush();
				} else if (result != 6) {
					messenger = 7;
					AlmManager.getInstance().setValueWithIndex("PSelectGetInfoIpErr", printerToken, 1).flush();
				} else {
					result = printer.refreshCapabilities();
					if (result == 1) {
						messenger = 9;
						AlmManager.getInstance().setValueWithIndex("PSelectGetInfoNotSupport", printerToken, 1).flush();
					} else if (result != 0) {
						messenger = 7;
						AlmManager.getInstance().setValueWithIndex("PSelectGetInfoCapErr", printerToken, 1).flush();
					}
					else if (printer.resolveDuplexType() != 0) {
						messenger = 7;
						AlmManager.getInstance().setValueWithIndex("PSelectGetInfoCapErr", printerToken, 1).flush();
					} else {
						printer.detectFormat();
						printer.validateSettings();

						// The wired MAC is copied only when a device status was obtained.
						if (printerConnector.getDeviceStatus() != null) {
							printer.setWiredMacAddress(printerConnector.getDeviceStatus().macAddressWired);
						}

						int printStatus = PrinterBaseActivity.getAtelierSupportLevel(printer);
						if (printStatus == 2) {
							AlmManager.getInstance().setValueWithIndex("PSelectGetInfoOK", printerToken, 1).flush();
							messenger = 6;
							// Direct-setup credentials are applied only when both were returned,
							// and are then nulled so a later selection does not reuse them.
							if (directSetup && directSsid != null && directPassword != null) {
								StringEncoder encoder = new StringEncoder(SearchActivity.this);
								
								printer.setApInfoSsid(encoder.encode(directSsid, 'a'));
								printer.setApInfoPwd(encoder.encode(directPassword, 'b'));
								directSsid = directPassword = null;
							}
							selectPrinter(printer);
	                    } else if (printStatus == 1) {
	                        messenger = 11;
	                        AlmManager.getInstance().setValueWithIndex("PSelectGetInfoNotSupport", printerToken, 1).flush();
						} else {
							messenger = 7;
							AlmManager.getInstance().setValueWithIndex("PSelectGetInfoCapErr", printerToken, 1).flush();
						}
					}
				}

				// Whatever path was taken, a single message carries the final code and the printer
				// back to handleStatus.
				Message msg = activityHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("messenger", messenger);
				msg.setData(bundle);
				msg.obj = printer;
				activityHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Yes opens the store page through a market URI.
	 */
	private AlertDialog createInstallOipDialog(DeviceInfo printer) {
		return new AlertDialogBuilder(this).setMessage(R.string.n107_2_install_oip_app)
				.setPositiveButton(R.string.n69_28_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri marketUrl = Uri.parse("market://details?id=jp.co.fenrovex.bsd.ad.pixmaprint");
						launchIntentKeep(new Intent(Intent.ACTION_VIEW, marketUrl));
					}
				}).setNegativeButton(R.string.n69_29_no, null).create();
	}

	/**
	 * Retry posts code 4 with the same printer, which reruns the whole selection from
	 * fetchPrinterInfo.
	 */
	private AlertDialog createDisconnectDialog(final PrinterSettings printer) {
		return new AlertDialogBuilder(this).setMessage(R.string.n212_8_get_printer_info_error_disconnect)
				.setPositiveButton(R.string.n212_11_reget, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = activityHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putInt("messenger", 4);
						msg.setData(bundle);
						msg.obj = printer;
						activityHandler.sendMessage(msg);
					}
				}).setNegativeButton(R.string.n6_3_cancel, null).create();
	}

	/**
	 * Same retry as createDisconnectDialog, shown with the failed-information message.
	 */
	private AlertDialog createGetInfoFailedDialog(final PrinterSettings printer) {
		return new AlertDialogBuilder(this).setMessage(R.string.n212_9_get_printer_info_error_failed)
				.setPositiveButton(R.string.n212_11_reget, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = activityHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putInt("messenger", 4);
						msg.setData(bundle);
						msg.obj = printer;
						activityHandler.sendMessage(msg);
					}
				}).setNegativeButton(R.string.n6_3_cancel, null).create();
	}

	/**
	 * Builds the dialogs once per onCreate. handleStatus uses getInfoDialog, cancelingDialog and
	 * noSupportDialog without null checks, so this must run before any status code arrives.
	 */
	private void createDialogs() {
		wifiOffDialog = DialogFactory.createWifiDisconnectedDialog(this, false, true, true);

        View guideLayout = getLayoutInflater().inflate(R.layout.dialog_search_guide, null);

        // When the server is closing, the guide shows different text.
        if (ActivityPrefs.isServerClosing(getApplicationContext())) {
            TextView serverNotAvailableMessage = (TextView) guideLayout.findViewById(R.id.searchGuideText);
            serverNotAvailableMessage.setText(R.string.n212_17_printer_not_found_faq_msg_pap);
        }

		guideDialog = new AlertDialogBuilder(this)
				.setPositiveButton(R.string.n7_18_ok, null).create();
        // Zero spacing lets the inflated guide layout fill the dialog.
        guideDialog.setView(guideLayout, 0, 0, 0, 0); 

		detectingDialog = createDetectingDialog(0);
		
		getInfoDialog = new NonCancelableProgressDialog(this);
		getInfoDialog.setMessage(getString(R.string.n212_7_getting_printer_information));
		getInfoDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		getInfoDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.n6_3_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelRequested = true;
				// Cancelling printerConnector cuts a running fetchDeviceStatus short. The worker
				// still posts its result code, which then finds cancelRequested set.
				printerConnector.cancel();
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					Message msg = activityHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("messenger", 10);
					msg.setData(bundle);
					activityHandler.sendMessage(msg);
				}
			}
		});
		
		noSupportDialog = new AlertDialogBuilder(this).setMessage(R.string.n212_10_get_printer_info_error_no_support).setPositiveButton(R.string.n7_18_ok, null).create();
		
        // OK opens the setup activity with request code 1, so its result returns through
        // onActivityResult.
        skipRegistDialog = new AlertDialogBuilder(this)
                .setMessage(R.string.n212_6_skip_regist_printer_msg)
                .setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(SearchActivity.this, IJPrinterSetupActivity.class);
                        intent.putExtra("params.PARAMS_STARTS_SETUP", true);
                        startActivityForResult(intent, 1);
                    }
                })
                .create();
                
		// Has no button; handleStatus closes it when the cancelled worker's result arrives.
		cancelingDialog = new NonCancelableProgressDialog(this);
		cancelingDialog.setMessage(getString(R.string.n30_1_canceling));
	}

	/**
	 * Called from onPause. Dialogs created on demand may still be null, hence the check before
	 * each one.
	 */
	private void dismissDialogs() {
		if (wifiOffDialog != null && wifiOffDialog.isShowing())
			wifiOffDialog.dismiss();
		
		if (guideDialog != null && guideDialog.isShowing())
			guideDialog.dismiss();
		
		if (detectingDialog != null && detectingDialog.isShowing())
			detectingDialog.dismiss();
		
		if (getInfoDialog != null && getInfoDialog.isShowing()) {
			getInfoDialog.cancel();
			getInfoDialog.dismiss();
		}
		
		if (disconnectDialog != null && disconnectDialog.isShowing())
			disconnectDialog.dismiss();
		
		if (getInfoFailedDialog != null && getInfoFailedDialog.isShowing())
			getInfoFailedDialog.dismiss();
		
		if (noSupportDialog != null && noSupportDialog.isShowing())
			noSupportDialog.dismiss();
		
		if (skipRegistDialog != null && skipRegistDialog.isShowing()) {
			skipRegistDialog.dismiss();
		}

		if (staleDialog != null && staleDialog.isShowing()) {
			staleDialog.dismiss();
		}

		if (idleDialog != null && idleDialog.isShowing()) {
			idleDialog.dismiss();
		}

		if (cancelingDialog != null && cancelingDialog.isShowing()) {
			cancelingDialog.dismiss();
		}

		if (moveToOipDialog != null && moveToOipDialog.isShowing()) {
			moveToOipDialog.dismiss();
		}

		if (installOipDialog != null && installOipDialog.isShowing()) {
			installOipDialog.dismiss();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (1 != requestCode) {
			setupResult = 0;
			return;
		}
		setupResult = 1;
		if (resultCode == RESULT_OK && data != null) {
			String key = "params.PARAMS_PRINTER_SETUP_TYPE";
			setupType = data.getIntExtra(key, -1);
			// For example, an extra of 0 gives setupType 0 and directSetup true; a missing extra
			// gives -1 and false.
			directSetup = (setupType != -1);
			showLogPending = true;
			directSsid = data.getStringExtra("params.PARAMS_DIRECT_SETUP_SSID");
			directPassword = data.getStringExtra("params.PARAMS_DIRECT_SETUP_PASSWORD");
		} else if (goesToSetupScreen) {
			finish();
		}
		// Cleared so the next onResume builds the list and starts a search.
		goesToSetupScreen = false;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Asks for a 32-bit RGBA surface for the window.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onCreate(Bundle icicle) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Emptying the saved state before super.onCreate means nothing from an earlier instance is
		// restored.
		if (icicle != null) {
			icicle.clear();
		}
		super.onCreate(icicle);
		setContentView(R.layout.activity_search);
		setupTitleBar(getString(R.string.n1003_18_detect_printer), false, false,
				true, true);
		serviceIntent = new Intent(this, SearchService.class);
		// The service is started as well as bound, so it keeps running after unbinding unless
		// onDestroy stops it.
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		setResult(RESULT_CANCELED);
		directSetup = false;
		setupType = -1;
		setupResult = 0;
		Intent i = getIntent();
		goesToSetupScreen = i.getBooleanExtra("params.PARAMS_GOES_TO_SETUP_SCREEN", false);
		if (goesToSetupScreen) {
			Intent intent = new Intent(this, IJPrinterSetupActivity.class);
			intent.putExtra("params.PARAMS_STARTS_SETUP", i.getBooleanExtra("params.PARAMS_STARTS_SETUP", false));
			startActivityForResult(intent, 1);
		}
		else {
			showLogPending = true;
		}

		createDialogs();
	}

	@Override
	protected void onDestroy() {
		// The service is always unbound here, and stopped only when the activity is finishing.
		if (serviceIntent != null) {
			unbindService(serviceConnection);
			if (isFinishing()) {
				stopService(serviceIntent);
			}
			// Nulled so that a later call does not unbind a second time.
			serviceIntent = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

        // Writes the screen-shown counter once, then clears the flag.
        if (showLogPending) {
            AlmManager.getInstance().setIntValue("ShowPSelect", 1).flush();
            showLogPending = false;
        }
		printerConnector.cancel();
		if (searchThread != null) {
			searchThread.requestStop();
		}

		if (searchService != null) {
			searchService.cancel();
		}

		if (wifiMonitor != null) {
			wifiMonitor.stop();
		}

		if (directSetup) {
			Logger.verbose("restoreWifi");
			(new WifiController(this)).finishRestore();
		}

		// Status reports that arrive after the pause are ignored.
		detectedMask = -1;
		setupResult = 0;

		// While paused, the handler queues only codes 1 to 3 and drops the rest.
		activityHandler.pause();
		
		dismissDialogs();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Nothing is built while the setup activity launched from onCreate is pending;
        // onActivityResult clears this flag first.
        if (!goesToSetupScreen) {
            // A fresh adapter is created on each resume; its rows are filled when the detecting
            // dialog closes.
            printerAdapter = new PrinterListAdapter(this);
            ListView printerList = (ListView)findViewById(R.id.search_printer_list);

            printerList.setVisibility(View.INVISIBLE);
            printerList.setAdapter(printerAdapter);
			printerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			printerList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					DeviceInfo printerInfo = printers.get(i);
					if (printerInfo instanceof PrinterSettings) {
						// The already registered printer is selected directly, without fetching
						// its information again.
						if (printerInfo.equals(printerStore.getPrinter())) {
							selectPrinter((PrinterSettings) printerInfo);
						} else {
							final PrinterSettings printer = (PrinterSettings) printerInfo;
							Message msg = activityHandler.obtainMessage();
							Bundle bundle = new Bundle();
							// Selection proceeds with code 4 only for type 2 printers or those
							// isIvecSupported accepts; the others go straight to the not-supported
							// code 9.
							if (printer.getConnectionType() == 2 || PrinterBaseActivity.isIvecSupported(printer)) {
								bundle.putInt("messenger", 4);
							} else {
								String printerToken  = printer.getConnectionType() == 2 ? printer.getNickname() : AlmManager.getModelName(printer);
								AlmManager.getInstance().setValueWithIndex("PSelectGetInfoNotSupport", printerToken, 1).flush();
								bundle.putInt("messenger", 9);
							}

							msg.setData(bundle);
							msg.obj = printerInfo;
							activityHandler.sendMessage(msg);
						}
					}
				}
			});

			TextView message = (TextView) findViewById(R.id.search_message);
			message.setText("");

			findViewById(R.id.search_connected_ssid).setOnClickListener(
					new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = DeviceSettingsHelper.getWifiSettingsIntent(SearchActivity.this);
                            if (intent != null)
                                startActivity(intent);
                        }
                    });

			final TextView connectedSsidText = (TextView) findViewById(R.id.search_connected_ssid_text);
			final ImageView connectedSsidIcon = (ImageView) findViewById(R.id.search_connected_ssid_icon);

			final String ssidPrefix = getString(R.string.n67_12_ssid) + " ";
			final String noSsidText = ssidPrefix + getString(R.string.n106_10_no_ssid);

			wifiMonitor = new WifiMonitor(this, uiHandler, new WifiMonitor.StateListener() {
				@Override
				public void onStateChanged(int wifiState, String ssid) {
					// With no SSID, wifiState 1 still gets the first icon; every other state gets
					// the second.
					if (ssid != null) {
						connectedSsidText.setText(ssidPrefix + ssid);
						connectedSsidIcon.setImageResource(R.drawable.id1002_01_1);
					} else {
						connectedSsidText.setText(noSsidText);

						if (wifiState == 1) {
							connectedSsidIcon.setImageResource(R.drawable.id1002_01_1);
						} else {
							connectedSsidIcon.setImageResource(R.drawable.id1002_01_2);
						}
					}
				}
			});
			wifiMonitor.start();

			// With wifi off and no return from setup, only the wifi dialog is shown: no search
			// starts and the buttons below stay unwired.
			if (!WifiHelper.isWifiEnabled(this) && setupResult != 1) {
				if (wifiOffDialog != null && wifiOffDialog.isShowing())
					wifiOffDialog.dismiss();
				
				wifiOffDialog = DialogFactory.createWifiDisconnectedDialog(this, false, true, true);
				wifiOffDialog.show();
			} else {
				((ImageView) findViewById(R.id.research)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlmManager.getInstance().setIntValue("PSelectResearch", 1);

                        String currentSsid = WifiHelper.getSsid(SearchActivity.this);
                        // On a network whose SSID passes isCanonSsid, the skip dialog leading to
                        // setup is shown instead of a search.
                        if (CanonSsidUtil.isCanonSsid(currentSsid)) {
                            AlmManager.getInstance().setValueWithIndex("PSelectSetupSSID", currentSsid, 1).flush();
                            skipRegistDialog.show();
                        } 
                        else {
                            if (detectingDialog.isShowing())
                                detectingDialog.dismiss();

                            // Showing the detecting dialog again starts a new search thread if
                            // none is running.
                            detectingDialog.show();
                        }
                    }
                });

				((ImageView) findViewById(R.id.guide_search)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlmManager.getInstance().setIntValue("PSelectShowFAQ", 1).flush();

						if (guideDialog.isShowing())
							guideDialog.dismiss();

						guideDialog.show();
					}
				});

                LinearLayout setupBtn = (LinearLayout)findViewById(R.id.button_setup_printer);
                TextView text = (TextView)setupBtn.findViewById(R.id.text);
                text.setText(R.string.n150_9_ble_printer_nothing);

				setupBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // While the server is closing, setup is blocked by a not-available dialog.
                        if (ActivityPrefs.isServerClosing(getApplicationContext())) {
                            DialogFactory.createNotAvailableDialog(SearchActivity.this).show();
                        } else {
                            AlmManager.getInstance().setIntValue("PSelectSetup", 1).flush();
                            Intent intent = new Intent(SearchActivity.this, IJPrinterSetupActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    }
				});

                searching = false;
                // Queued codes 1 to 3 are replayed before the list is cleared, so printers they
                // add are dropped by the clear that follows.
                activityHandler.flushPending();
                printers.clear();

                detectedMask = 0;

                String currentSsid = WifiHelper.getSsid(this);
                if (CanonSsidUtil.isCanonSsid(currentSsid)) {
                    AlmManager.getInstance().setValueWithIndex("PSelectSetupSSID", currentSsid, 1).flush();
                    skipRegistDialog.show();
                } 
                else {
                    if (detectingDialog.isShowing())
                        detectingDialog.dismiss();

                    // A fresh dialog with wait 0 replaces any timed dialog left by onStatus, so
                    // this search keeps it open until it completes.
                    detectingDialog = createDetectingDialog(0);
                    detectingDialog.show();
                }
			}
		}
	}

	/**
	 * Caches a row's views in its tag, so reused rows skip findViewById.
	 */
	private static class PrinterViewHolder {
		TextView nameView;
		ImageView iconView;
	}

	/**
	 * Parallel name and icon lists; index i in both describes row i.
	 */
	private static class PrinterListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<String> names;
		private ArrayList<Integer> icons;

		public PrinterListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			names = new ArrayList<String>();
			icons = new ArrayList<Integer>();
		}

		public void clear() {
			names.clear();
			icons.clear();
		}

		public void addPrinter(String name, int icon) {
			names.add(name);
			icons.add(icon);
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; callers map positions to printers.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PrinterViewHolder holder;

			// Only a new row is inflated; a recycled convertView reuses its holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_printer_search, null);
				holder = new PrinterViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.printer_search_list_item_name);
				holder.iconView = (ImageView) convertView.findViewById(R.id.printer_search_list_item_image);
				convertView.setTag(holder);
			} else {
				holder = (PrinterViewHolder) convertView.getTag();
			}

			holder.nameView.setText(names.get(position));
			holder.iconView.setImageResource(icons.get(position));

			return convertView;
		}
	}
	
	/**
	 * Delivers status codes to the activity, or queues search codes while the activity is paused.
	 */
	private static class SearchMessageHandler extends Handler {
		
		private Queue<Integer> pendingTypes;
		private Queue<DeviceInfo> pendingPrinters;
		/**
		 * A weak reference keeps queued messages from holding the activity alive.
		 */
		private final WeakReference<SearchActivity> activityRef;
		private boolean active = true;
		
		public SearchMessageHandler(SearchActivity activity) {
			activityRef = new WeakReference<SearchActivity>(activity);
			pendingTypes = new LinkedList<Integer>();
			pendingPrinters = new LinkedList<DeviceInfo>();
		}
		
		/**
		 * Re-enables delivery and replays queued codes in order. Types and printers are always
		 * queued in pairs, so each code gets its own printer, which may be null.
		 */
		public void flushPending() {
			active = true;
			SearchActivity activity = activityRef.get();
			while (pendingTypes.size() > 0) {
				activity.handleStatus(pendingTypes.remove(), pendingPrinters.size() > 0 ? pendingPrinters.remove() : null);
			}
		}
		
		public void pause() {
			active = false;
		}
		
		@Override
		public void handleMessage(Message msg) {
			int messenger = msg.getData().getInt("messenger");
			DeviceInfo printer = (DeviceInfo) msg.obj;
			
			if (active) {
				activityRef.get().handleStatus(messenger, printer);
			}
			else {
				// Only search codes 1 to 3 survive a pause; selection codes 4 to 11 are dropped.
				switch (messenger) {
				case 1:
				case 2:
				case 3:
					pendingTypes.add(messenger);
					pendingPrinters.add(printer);
					break;
				}
			}
		}
	}
	
	/**
	 * Runs one search through the service and reports codes 1, 2 and 3 to replyHandler.
	 */
	private class PrinterSearchThread extends Thread {
		Handler replyHandler;
		
		/**
		 * Volatile because requestStop is called from the main thread while run reads the flag on
		 * this thread.
		 */
		private volatile boolean stopped;
		
		PrinterSearchThread(Handler handler) {
			replyHandler = handler;
			stopped = false;
		}
		
		public void requestStop() {
			stopped = true;
		}

		@Override
		public void run() {
			// Only one search runs at a time; wait until the running one has finished.
			boolean acquired = false;
			// Polls every 100 ms until the shared lock is free; if stopped first, the thread
			// returns without sending anything.
			while (!stopped) {
				synchronized (searchLock) {
					if (!searchRunning) {
						searchRunning = true;
						acquired = true;
						break;
					}
				}
				NetUtils.sleepMillis(100);
			}
			if (!acquired) {
				return;
			}
			
			int waitCount = 0;
			// Waits at most 10 × 200 ms = 2 s for the service binding, releasing the lock if
			// stopped meanwhile.
			while (waitCount < 10 && searchService == null) {
				if (stopped) {
					synchronized (searchLock) {
						searchRunning = false;
					}
					return;
				}
				NetUtils.sleepMillis(200);
				waitCount++;
			}
			
			// Code 1 is sent even when the service never bound; in that case it is the only code
			// this thread sends.
			Message msg = replyHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("messenger", 1);	// start searching
			msg.setData(bundle);
			replyHandler.sendMessage(msg);
			
			if (searchService != null) {
				try {
					String broadcast = NetUtils.getBroadcastAddress(SearchActivity.this);
					// Listener ids 1, 2 and 4 are the bits that onStatus collects into
					// detectedMask.
					searchService.setListener(1, new SNMPSearch(broadcast));
					searchService.setListener(2, new UdpSearch(broadcast));
					if (!directSetup) {
						searchService.setListener(4, getSearcher());
					}
					
					// Example: with directSetup, onStatus(1) then onStatus(2) gives mask 3, which
					// satisfies 3 and ends the search; otherwise onStatus(4) is also needed to
					// reach 7.
					final int requiredMask = directSetup ? 3 : 7;
					final CountdownTimer timer = new CountdownTimer(60 * 1000);
					
					searchService.runSearch(new SearchManager.SearchCallback() {
						@Override
						public void onPrinterFound(DeviceInfo printer) {
							Message msg = replyHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putInt("messenger", 2);	// printer found
							msg.setData(bundle);
							msg.obj = printer;
							replyHandler.sendMessage(msg);
						}

						@Override
						public void onStatus(int method) {
							// In direct setup, status reports are ignored until a printer is found
							// or the 60 s timer expires.
							if (detectedMask == -1 || (directSetup && printers.size() < 1 && !timer.isExpired()))
								return;

							detectedMask = detectedMask | method;
							if ((detectedMask & requiredMask) == requiredMask) {
								// Set to -1 right away, so completion is handled once.
								detectedMask = -1;
								
								if (printers.size() < 1) {
									AlmManager alm = AlmManager.getInstance();
									alm.setIntValue("PSelectNoSearch", 1);
									
									if (wifiMonitor != null) {
										String log;
										// The no-printer log depends on the wifi state: state 2
										// logs one counter, any other state the other.
										if (wifiMonitor.getState() == 2) {
											log = "PSelectNoSearchWifi";
										}
										else {
											log = "PSelectNoSearchWifiOff";
										}
										
										alm.setIntValue(log, 1);
									}
									
									alm.flush();
								}
								
								// Runs on the main thread. Closing the dialog fills the list, and
								// a new 1000 ms dialog is prepared for the research button.
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										if (detectingDialog.isShowing()) {
											detectingDialog.dismiss();
										}
										detectingDialog = createDetectingDialog(1000);
									}
								});
							}
						}
					});
					
					// Code 3 is sent once runSearch returns.
					msg = replyHandler.obtainMessage();
					bundle = new Bundle();
					bundle.putInt("messenger", 3);	// search finished
					msg.setData(bundle);
					replyHandler.sendMessage(msg);
				}
				catch (Exception e) {
					Logger.error(Log.getStackTraceString(e));
				}
				finally {
					synchronized (searchLock) {
						searchRunning = false;
					}
				}
			} else {
				synchronized (searchLock) {
					searchRunning = false;
				}
			}
		}
	}
}
