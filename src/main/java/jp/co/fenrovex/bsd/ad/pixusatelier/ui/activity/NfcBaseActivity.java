/*
 * Connects to a printer when an NFC tag is read while the activity is in the foreground, then
 * continues into printing or printer registration. onResume calls startNfcDiscovery, which may
 * first resume a pending print through PrintFlowHelper. It then turns on foreground dispatch
 * through a broadcast PendingIntent and registers a receiver that passes each tag intent to
 * handleNfcIntent; onPause undoes both. handleNfcIntent enters ProcessingGate and starts an
 * NfcPrinterConnector that posts codes to nfcHandler, which drives the DialogManager displays
 * whose dismiss listeners pick the next step. A shared-preferences flag set in createConnectIntent
 * is consumed by createRegisterDialog on a later resume.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ActivityPrefs;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AppInfo;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingFlag;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingGate;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.PrintFlowHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.connect.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.extension.connect.NfcPrinterConnector;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.AutoPrintOptions;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

public abstract class NfcBaseActivity extends PrinterBaseActivity {

	/**
	 * The same string is the PendingIntent action given to foreground dispatch and the filter of
	 * nfcReceiver, so tag intents reach handleNfcIntent only while both match.
	 */
	public static final String nfcDiscoveredAction =
			AppInfo.getPackageName() + ".ACTION_NFC_DISCOVERED";

	/**
	 * Non-null only between startNfcDiscovery and onPause, which turns foreground dispatch off
	 * before clearing it.
	 */
	private NfcAdapter nfcAdapter = null;
	/**
	 * Replaced for each accepted tag in handleNfcIntent; nfcHandler and the dismiss listeners read
	 * it after checking only that it is set.
	 */
	NfcPrinterConnector nfcConnection = null;
	
	/**
	 * Registered in startNfcDiscovery and unregistered in onPause, so tags are handled only
	 * between resume and pause.
	 */
	private BroadcastReceiver nfcReceiver = null;

	/**
	 * Bound to the thread that built the activity; used to post showPendingDialog once a resumed
	 * print succeeds.
	 */
	private Handler uiHandler = new Handler();
	
	/** 選択中のプリンタ。 */
	private PrinterSettings printer;

	DialogManager progressDialog;
	Handler nfcHandler;
	Timer timer;
	/**
	 * Percent shown by the case 6 animation, stepped by 5 from 0 to 100; written from the timer
	 * thread and from nfcHandler (case 7).
	 */
	int progress = 0;
	private boolean searchOnly;
	/**
	 * Shown as a toast only when positive and a tag arrives while acceptingNfc is false;
	 * resetNfcScan stores -1, which shows nothing.
	 */
	private int errorCode;
	/**
	 * onCreate sets this to false through disableNfcScan(-1); tags are accepted only after
	 * enableNfcScan runs.
	 */
	private boolean acceptingNfc = true;
	/**
	 * Device info from the last connect result; handleNfcIntent passes it to the connector in the
	 * function and default branches, and several lifecycle steps clear it.
	 */
	DeviceInfo tagInfo;
	
	/**
	 * Set from the params.FLG_FUNCTION extra; passed to every PrintFlowHelper.startPrint call and
	 * used in case 3 to require category 3 support.
	 */
	boolean fromFunction;//from function or from Atelier
	/** 自動設定オプション詳細 */
	private AutoPrintOptions printSettings;

	/**
	 * Set by createConnectIntent; while true, onPause does not finish the Wi-Fi restore for an
	 * unconnected connector.
	 */
	private boolean skipConnect = false;
	/**
	 * 表示中のダイアログ
	 */
	private AlertDialog dialog = null;
	
	/**
	 * Rebuilt on each startNfcDiscovery, so it is null until the first resume; every use checks
	 * for that.
	 */
	private PrintFlowHelper printFlowHelper = null;
	/**
	 *  次画面 起動中フラグ
	 */
	private boolean launchingActivity = false;
	/**
	 * onActivityResult からの復帰フラグ
	 */
	private boolean resultReceived = false;
	
	/**
	 * NFC接続結果コードに対応するエラーメッセージを返します。
	 *
	 * @param result NFC接続結果コード
	 * @return エラーメッセージ
	 */
	private String getNfcErrorMessage(int result){
		String errMsg;

		// Codes 2, -3, -7, -5/-6 and -4/-10 have their own messages; any other value, such as -8,
		// falls back to the generic application error string.
		switch (result) {
		case 2:
			errMsg = getString(R.string.n69_1_proc_cancel);
			break;
		case -3:
			errMsg = getString(R.string.n110_2_nfc_invalid_target);
			break;
		case -7:
			errMsg = getString(R.string.n67_20_setup_not_support);
			break;
		case -6:
		case -5:
			errMsg = getString(R.string.n69_6_failed_connect);
			break;
		case -10:
		case -4:
			errMsg = getString(R.string. n69_7_failed_nfc_connect);
			break;
		default:
			errMsg = getString(R.string.n17_11_msg_app_error);
			break;
		}

		return errMsg;
	}

	/**
	 * デバイスの更新を案内するダイアログを表示します。
	 * ダイアログの OK ボタンで外部連携フラグを解除します。
	 */
	private void showUpdateDialog() {
		AlertDialogBuilder builder =
				new AlertDialogBuilder(this);

		builder.setMessage(R.string.n69_2_up_device)
				.setPositiveButton(R.string.n7_18_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Releases the gate entered in handleNfcIntent once the user acknowledges.
						ProcessingGate.leave();
					}
				});
		builder.show();
	}
	/**
	 * プリンタ選択済みフラグをセットします。
	 */
	private synchronized void setNfcPrinterSaved() {
		// Mode 0 is private to the app; commit writes synchronously, so the flag is stored before
		// the next screen starts.
		SharedPreferences pref = getSharedPreferences("nfc.proc", 0);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("preferences.reserve.nfc.printer.saved.proc", true).commit();
	}
	/**
	 * プリンタ選択済みフラグをクリアします。
	 */
	private void clearNfcPrinterSaved() {
		SharedPreferences pref = getSharedPreferences("nfc.proc", 0);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("preferences.reserve.nfc.printer.saved.proc", false).commit();
	}
	/**
	 * プリンタ選択済みフラグを取得します。
	 */
	private boolean isNfcPrinterSaved() {
		SharedPreferences pref = getSharedPreferences("nfc.proc", 0);
		return pref.getBoolean("preferences.reserve.nfc.printer.saved.proc", false);
	}
	/**
	 * NFCのHandlerを初期化します。
	 */
	private void initNfcHandlers() {
		// ダイアログ終了動作を指定
		progressDialog = new DialogManager(this);
		// One listener serves both progress and percent dialogs. Result 8 or 10 cancels the
		// connector and starts printing, with confirmation only for 10. Otherwise connection state
		// 2 starts printing without confirmation, and state 3 with a support level of 2 passes a
		// null childClass, so createConnectIntent only records the printer and sets skipConnect.
		DialogInterface.OnDismissListener di = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog1) {

				int result = progressDialog.getResult();
				if (8 == result || 10 == result) {
					nfcConnection.cancel();
					startPrintFlow(nfcConnection.getPrinter(), 10 == result);
					nfcConnection.setConnected(false);
				} else {
					switch (nfcConnection.getConnectionState()) {
					case 2:
						startPrintFlow(nfcConnection.getPrinter(), false);
						nfcConnection.setConnected(false);
						break;
					case 3: {
						PrinterSettings p = nfcConnection.getPrinter();
						if(p != null && getAtelierSupportLevel(p) == 2) {
							createConnectIntent(nfcConnection.getDeviceInfo(), -1, -1, null, p);
							nfcConnection.setConnected(false);
						}
						break;
					}
					}
				}
			}
		};
		// Both dialog kinds get the same listener so either dismissal reaches the same routing.
		progressDialog.setProgressDismissListener(di);
		progressDialog.setPercentDismissListener(di);

		// UIを操作するHandler
		nfcHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (nfcConnection == null || progressDialog == null) {
					return true;
				}

				switch (msg.what) {
				// NFCダイアログを終了
				case 1:
				case 2:
				case 8:
					progressDialog.reset();
					break;

				case -11:
				case -9:
					progressDialog.showProgressDialog(getString(
							R.string.n110_5_nfc_touching), true);
					break;

					// 印刷ダイアログ表示制御「プリンター探索中です。」
				case 4:
				case 5:
					// Once the connector is cancelled, the connecting dialog and toast are not
					// shown again.
					if (!nfcConnection.isCancelled()) {
						progressDialog.showProgressDialog(getString(
								R.string.n110_6_nfc_connecting_to_printer), true);
						ViewUtils.showToast(NfcBaseActivity.this, getString(
								R.string.n69_2_up_device));
					}
					break;

				case -10:
				case -7:
				case -6:
				case -5:
				case -4:
				case -3:
					// Captured in a final local because the listener below runs later, after the
					// user dismisses the wait message.
					final int what = msg.what;
					// モード 2 の場合は待機メッセージを表示せずに結果を処理する
					if (nfcConnection.getMode() == 2) {
						progressDialog.reset();
						handleConnectResult(what, nfcConnection.getPrinter(), nfcConnection.getDeviceInfo());
						nfcConnection.setConnected(false);
						break;
					}
					// The listener is set before showWaitMessage so it is in place when that
					// message is dismissed.
					progressDialog.setWaitDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog1) {
							handleConnectResult(what, nfcConnection.getPrinter(), nfcConnection.getDeviceInfo());
							nfcConnection.setConnected(false);
						}
					});
					progressDialog.showWaitMessage(getNfcErrorMessage(what));
					break;

				case 3:
					PrinterSettings p = nfcConnection.getPrinter();

					// プリンタがAtelierに対応していない場合は接続失敗
					if(p != null && getAtelierSupportLevel(p) != 2) {
						AlmManager.getInstance()
							.setIntValue("NFCFail2", 1)
							.flush();
						handleConnectResult(-7,
								nfcConnection.getPrinter(), nfcConnection.getDeviceInfo());
						nfcConnection.setConnected(false);
						progressDialog.reset();
						break;
					}

					// 機能画面から起動された場合、印刷に対応していないと接続失敗
					if(fromFunction && (p != null && p.supportsCategory(3) == false)){
						progressDialog.setWaitDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog1) {
								handleConnectResult(-7,
										nfcConnection.getPrinter(), nfcConnection.getDeviceInfo());
								nfcConnection.setConnected(false);

							}
						});
						progressDialog.showWaitMessage(getNfcErrorMessage(-7));
					}else{
						progressDialog.reset();
					}
					break;
				case 6:
					progress = 0;
					// A daemon timer ticks every 100 ms with no delay; from 0, progress reaches
					// 100 after 20 ticks, about two seconds, unless case 7 sets it to 100 sooner.
					timer = new Timer(true);
					timer.schedule(new TimerTask() {

						boolean finished = false;

						// Runs on the timer thread; dialog work is posted to nfcHandler. The
						// posted runnable sets finished, so the timer usually notices it on a
						// later tick.
						public void run() {
							nfcHandler.post(new Runnable() {
								@Override
								public void run() {
									if (progress <= 100 && !nfcConnection.isCancelled()) {
										progressDialog.showPercentDialog(getString(
												R.string.n110_5_nfc_touching), true,
												progress);
									}
									if (progress >= 100) {
										finished = true;
									}
								}
							});
							// Cancellation of the connector stops the timer the same way as
							// reaching 100.
							if ((!finished) && !nfcConnection.isCancelled()) {
								progress += 5;
								// Keeps the value at 100 so the last percent display never goes
								// past it.
								if (progress > 100) {
									progress = 100;
								}
							} else {
								timer.cancel();
								timer = null;
								// 少し表示を残すため、Sleepする
								NetUtils.sleepMillis(200);
								// After the timer stops, the dialog moves to the connecting
								// message unless the connector was cancelled.
								nfcHandler.post(new Runnable() {
									@Override
									public void run() {
										// 印刷ダイアログ表示制御「プリンター探索中です。」
										if (!nfcConnection.isCancelled()) {
											progressDialog.showProgressDialog(getString(
													R.string.n110_6_nfc_connecting_to_printer),
													true);
											ViewUtils.showToast(NfcBaseActivity.this, getString(
													R.string.n69_2_up_device));
										}
									}});
							}
						}
					},0, 100);
					break;

				case 7:
					progress = 100;
					break;
				}
				return true;
			}
		});
	}
	/**
	 * NFC接続のコールバックを作成します。
	 * @return NFC接続のコールバック
	 */
	private NfcPrinterConnector.ResultListener createConnectionCallback() {
		return new NfcPrinterConnector.ResultListener() {
			@Override
			public void onResult(int result) {
				// The model name is read before the switch, so it is fetched for every result,
				// including codes that record nothing.
				String udid = AlmManager.getModelName(nfcConnection.getPrinter());
				// Positive codes add a per-model count by connection kind; listed negative codes
				// set a failure counter. Other codes, such as 0 or -2, write nothing and skip the
				// flush.
				switch(result) {
				case 1:
					AlmManager.getInstance()
						.setValueWithIndex("NFCConWifiDev", udid, 1)
						.flush();
					break;
				case 2:
					AlmManager.getInstance()
						.setValueWithIndex("NFCConAPDev", udid, 1)
						.flush();
					break;
				case 3:
					AlmManager.getInstance()
						.setValueWithIndex("NFCConWFD", udid, 1)
						.flush();
					break;
				case -1:
					AlmManager.getInstance()
						.setIntValue("NFCFail1", 1)
						.flush();
					break;
				case -3:
					AlmManager.getInstance()
						.setIntValue("NFCFail3", 1)
						.flush();
					break;
				case -4:
					AlmManager.getInstance()
						.setIntValue("NFCFail4", 1)
						.flush();
					break;
				case -5:
					AlmManager.getInstance()
						.setIntValue("NFCFail5", 1)
						.flush();
					break;
				case -6:
					AlmManager.getInstance()
						.setIntValue("NFCFail6", 1)
						.flush();
					break;
				case -7:
					AlmManager.getInstance()
						.setIntValue("NFCFail7", 1)
						.flush();
					break;
				case -8:
					AlmManager.getInstance()
						.setIntValue("NFCFail8", 1)
						.flush();
					break;
				}

			}
		};
	}

	/**
	 * プリンタの保存処理をします。
	 */
	private void showPendingDialog() {
		// Kept in the dialog field so handleNfcIntent ignores tags while it shows and onPause can
		// dismiss it.
		dialog = createRegisterDialog();
		if (dialog != null) {
			// On dismissal the subclass hook runs first and then NFC is accepted again.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onRegistrationChecked();
					enableNfcScan();
				}
			});
			dialog.show();
			// ダイアログが表示されている間はNFCを受け付けない
			resetNfcScan();
		} else {
			// With no dialog to show, the hook runs right away and acceptingNfc is left as it was.
			onRegistrationChecked();
		}
	}

	/**
	 * NFCで接続したプリンタを設定し、次画面を起動するインテントを作成します。
	 *
	 * @param deviceInfo タグから取得したデバイス情報
	 * @param saveMode 0 の場合はプリンタ設定を保存します
	 * @param copySettingMode 0 の場合はコピー設定を反映します
	 * @param childClass 起動する画面のクラス。null の場合はインテントを作成しません
	 * @param connectedPrinter 接続したプリンタ
	 * @return 次画面を起動するインテント。作成しない場合は null
	 */
	protected Intent createConnectIntent(DeviceInfo deviceInfo, int saveMode, int copySettingMode, Class<?> childClass, PrinterSettings connectedPrinter) {
		PrinterSettings current = null;
		Intent ret = null;
		tagInfo = null;
		// Tells onPause not to finish the Wi-Fi restore while the connector is not connected.
		skipConnect = true;
		this.printer = connectedPrinter;

		// パラメータ
		int autoSetting = (printSettings == null) ? 1 : 2;

		// A screen to start but no device info means nothing is saved and null is returned; a null
		// childClass skips all saving and also returns null.
		if (childClass != null && deviceInfo == null) {
			Logger.error("");
		} else if (childClass != null) {
			// Lets the next createRegisterDialog call, on a later resume, register or update the
			// printer.
			setNfcPrinterSaved();

			// NFCで検索してきたプリンタ情報取得
			ret = new Intent(this, childClass);

			ret.putExtra("params.PARAMS_FLG_USE_TEMP_SETTINGS", true);//これがtrueなら仮設定だけで画面表示する
			ret.putExtra("params.FLG_NFC", true); // NFCで接続からのプリンタ設定であることを通知するようにする
			// Acive NFCで接続からのプリンタ設定（フェーズ２）
			ret.putExtra("params.FLG_ACTIVENFC", deviceInfo.transport == 2);
			// ProductKeyの確認をスキップする
			ret.putExtra("params.FLG_KEYMIS", true);

			PrinterManager printMgr = new PrinterManager(this);
			app.device.DeviceInfo currentDevice = printMgr.getCurrentPrinter();

			if (currentDevice instanceof PrinterSettings) {
				current = (PrinterSettings) currentDevice;
			}

			// 選択中のプリンタが検索にかかったプリンタと同じ場合はプリンタを登録し直して選択する
			if (current != null
					&& (NetUtils.macEquals(current.getMacBytes(), deviceInfo.macAddress)
					|| NetUtils.macEquals(current.getMacBytes(), deviceInfo.macAddressWireless) || NetUtils.macEquals(
					current.getMacBytes(), deviceInfo.macAddressBt))) {
				// Only without auto-print options and with copySettingMode 0 is the current
				// printer's value used; for example, with printSettings null and a MAC match,
				// autoSetting becomes current.getImgAutoSetting() instead of 1.
				if (autoSetting != 2) {
					if (copySettingMode == 0) {
						autoSetting = current.getImgAutoSetting();

					}
				}
				// Re-saves the matching current printer, and the stored selection then replaces
				// connectedPrinter for the save below.
				PrinterStore printerStore = new PrinterStore(this);
				printerStore.savePrinter(current);
				connectedPrinter = new PrinterStore(this).selectPrinter(true);
			}

			//Atelier拡張情報をExtraに設定
			ret.putExtra("params.AUTOSETTINGS_DETAIL ", printSettings);

			// Saving needs saveMode 0; the dismiss path in initNfcHandlers passes -1 and never
			// saves here.
			if (saveMode == 0 && connectedPrinter != null) {
				if (copySettingMode == 0) {
					connectedPrinter.setImgAutoSetting(autoSetting);
				}
				PrinterStore store = new PrinterStore(this);
				store.savePrinter(connectedPrinter, true);
			}
		}
		return ret;
	}

	protected void handleConnectResult(int result, PrinterSettings pr, DeviceInfo dev) {
		// Both fields are set before the null check, so a later resume sees this printer even when
		// the gate is left at once.
		tagInfo = dev;
		printer = pr;

		if (tagInfo == null) {
			ProcessingGate.leave();
			return;
		}
		// Transport 2 continues into printing and leaves the gate when printing finishes; other
		// transports drop the printer, clear the reserved finish and leave the gate now.
		if(tagInfo.transport == 2) {
			if(printFlowHelper != null) {
				printFlowHelper.startPrint(new Handler(), pr, false, true, fromFunction, true,
						new PrintFlowHelper.PrintCallback() {
					@Override
					public void onStart() {
						// NOP
					}
					@Override
					public void onFinish(boolean isSuccess) {
						ProcessingGate.leave();
						printer = null;
					}
				});
			}
		} else {
			printer = null;
			if(printFlowHelper != null) {
				printFlowHelper.clearReserveFinish();
			}
			ProcessingGate.leave();
		}
	}

	/**
	 * NFCタグ検出のインテントを処理します。
	 */
	protected void handleNfcIntent(Intent intent) {
		boolean check = false;
		try {
			// NFCが使えない場合はIntentの送受信を行わない
			check = canUseNfc(this);
		} catch (Exception e) {
			return;
		}

		// Tags are dropped when NFC is off, the intent is missing or the base class shows a
		// dialog.
		if (!check || intent == null || super.isDialogShowing())
			return;
		// While another job is busy, a notice is shown and NFC stays disabled until its OK button
		// runs enableNfcScan.
		if (ProcessingFlag.isBusy()) {
			AlertDialogBuilder builder =
					new AlertDialogBuilder(this);
			// 処理中の場合
			builder.setMessage(R.string.n17_10_msg_used).setPositiveButton(
					R.string.n7_18_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int w) {
							enableNfcScan();
						}
					});
			builder.show();
			// Called after show() so the acceptance flag is off while the notice is open.
			resetNfcScan();
			return;
		} else if (ProcessingGate.isEntered()) {
			// 外部連携が走っている場合
			return;
		} else if (!acceptingNfc) {
			// NFC無視モード
			if(errorCode > 0) {
				ViewUtils.showToast(this, errorCode);
			}
			return;
		} else if (nfcConnection != null && nfcConnection.isConnected()) {
			// 接続処理中または接続済
			return;
		}
		// A registration dialog still on screen blocks the tag; one already dismissed is
		// forgotten.
		if(dialog != null){
			if(dialog.isShowing()){
				return;
			}else{
				dialog = null;
			}
		}
		// 外部連携フラグを立てる
		ProcessingGate.tryEnter();
		// Wi-Fi接続復帰待ち
		if(printFlowHelper != null) {
			// The reserved finish lets a later startNfcDiscovery resume the print once Wi-Fi
			// returns.
			printFlowHelper.setReserveFinish();
		}
		searchOnly = intent.getBooleanExtra("params.SEARCH_ONLY", false);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		try {
			int isFunction = intent.getIntExtra("params.FLG_FUNCTION", 0);
			fromFunction = false;
		
			// Search-only connectors get no tagInfo; the function and default branches pass the
			// last one.
			if(searchOnly) {
				nfcConnection = new NfcPrinterConnector(this, tag, nfcHandler, getSearcher(), createConnectionCallback());
			} else if(isFunction != 0) {
				//from function
				fromFunction = true;
				nfcConnection = new NfcPrinterConnector(this, tag, nfcHandler, tagInfo,
						getSearcher(), createConnectionCallback());
			} else {
				// 65535 stands for a missing extra in all four reads.
				int method = intent.getIntExtra("params.AUTOSETTINGS_METHOD", 65535);
				int mediaType = intent.getIntExtra("param.CONTENTS_MEDIA_TYPE", 65535);
				int paperSize = intent.getIntExtra("param.CONTENTS_PAPER_SIZE", 65535);
				int border = intent.getIntExtra("param.CONTENTS_BORDER", 65535);
				
				// Reset only in this branch; in the search-only and function branches the options
				// from an earlier tag stay.
				printSettings = null;
				// With a method but neither media type nor paper size, border is forced to 65535
				// too; for example method 3, border 1 and both others missing gives
				// AutoPrintOptions(3, 65535, 65535, 65535).
				if( method != 65535 ){
					if( mediaType == 65535 && paperSize == 65535 ){
						printSettings = new AutoPrintOptions(method, 65535, 65535, 65535);
					}
					else{
						printSettings = new AutoPrintOptions(method, border, paperSize, mediaType);
					}
				}
		
				nfcConnection = new NfcPrinterConnector(this, tag, nfcHandler, tagInfo,
						getSearcher(), createConnectionCallback());
			}
			// Cleared before start so a new connection is not treated as already handed to the
			// next screen.
			skipConnect = false;
			nfcConnection.start();
		} catch(Exception e) {
			// Any failure while building or starting the connector shows the generic error and
			// releases the gate if it was entered.
			Logger.error(e.toString());
			AlertDialog appErr = DialogFactory.createOptionalTextDialog(
					this,
					R.string.n7_18_ok,
					-1,
					-1,
					R.string.n17_11_msg_app_error,
					null);
			appErr.show();
			// 外部連携フラグを解除する
			if (ProcessingGate.isEntered())
				ProcessingGate.leave();
		}
	}
	protected void registerPrinterUsage(PrinterSettings temp, Context context) {
		PrinterStore store = new PrinterStore(context);

		// Settings are validated before the printer is saved and selected, and the
		// timestamp is written after them. Connection types other than 0, 1 and 2 add no counter,
		// but the flush still runs.
		temp.validateSettings();
		store.savePrinter(temp, false);
		store.selectPrinter(temp);
		ActivityPrefs.savePrinterTimestamp(this);

		// The counter key depends on the connection type, indexed by model name.
		AlmManager alm = AlmManager.getInstance();
		String udid = AlmManager.getModelName(temp);
		switch(temp.getConnectionType()) {
		case 0:
			alm.setValueWithIndex("ConWifiDev", udid, 1);
			break;
		case 1:
			alm.setValueWithIndex("ConAPDev", udid, 1);
			break;
		case 2:
			alm.setValueWithIndex("ConDirectWifiDirect", udid, 1);
			break;
		}
		alm.flush();
	}

	protected void startPrintFlow(PrinterSettings printer, boolean needConfirm) {
		tagInfo = null;
		this.printer = printer;
		if(printFlowHelper != null) {
			// needConfirm is inverted into the third argument, so a confirmation request passes
			// false.
			printFlowHelper.startPrint(new Handler(), printer, needConfirm ? false : true, true,
					fromFunction, true, new PrintFlowHelper.PrintCallback() {
				@Override
				public void onStart() {
				}
				@Override
				public void onFinish(boolean isSuccess) {
					// The update notice follows every finish, success or not, and its OK button
					// leaves the gate.
					showUpdateDialog();
					NfcBaseActivity.this.printer = null;
				}
			});
		} else {
			showUpdateDialog();
			this.printer = null;
		}
	}

	/**
	 * NFC受付が有効な場合は true
	 * @return NFCが利用可能な場合は true
	 */
	public boolean canUseNfc(Activity parent) {
		// Callers treat any exception from this check as NFC being unavailable.
		return DeviceSettingsHelper.isNfcEnabled(parent);
	}

	/**
	 * NFCの受付を有効にします。
	 */
	public void enableNfcScan() {
		acceptingNfc = true;
	}

	/**
	 * NFCのレシーバが動作しないように動作フラグを無効化します。
	 * エラーコードが正の値の場合は、NFC検出時にそのメッセージをトーストで表示します。
	 *
	 * @param errorCode エラーコード
	 */
	public void disableNfcScan(int errorCode) {
		this.acceptingNfc = false;
		this.errorCode = errorCode;
	}

	/**
	 * メッセージを表示せずにNFCの受付を無効にします。
	 */
	public void resetNfcScan() {
		// -1 is not positive, so tags read while disabled show no toast.
		disableNfcScan(-1);
	}
	/**
	 * NFCの受付を開始します。
	 * @return 保存待ちのプリンタの登録処理を行う場合は true
	 */
	public boolean startNfcDiscovery() throws Exception {
		// true asks the caller to run showPendingDialog; false means a resumed print started, and
		// on success its onFinish posts that dialog later.
		boolean result = true;
		launchingActivity = false;
		skipConnect = false;
		tagInfo = null;
		try {
			if (!canUseNfc(this)) {
				// With NFC off, no dispatch or receiver is set up and the caller still runs
				// showPendingDialog.
				return result;
			}
		} catch (Exception e) {
			return result;
		}
		if (progressDialog != null) {
			progressDialog.resume();
		}
		printFlowHelper = new PrintFlowHelper(this);
		// 出力待ち
		if(!ProcessingFlag.isBusy()) {
			// If the last NFC flow reserved a finish and no printer is held, the stored selection
			// is used.
			if(printFlowHelper.isReserveFinished() && printer == null) {
				// プリンタの保持を行います。
				PrinterStore printerStore = new PrinterStore(this);
				printer = printerStore.selectPrinter(true);
			}
			if(printFlowHelper.startPrint(new Handler(), printer, true, true,
					fromFunction, true, new PrintFlowHelper.PrintCallback() {
				@Override
				public void onStart() {
					resetNfcScan();
				}
				@Override
				public void onFinish(boolean isSuccess) {
					// Restores NFC, drops the printer and leaves the gate whatever the outcome;
					// only success schedules the registration dialog.
					enableNfcScan();
					printer = null;
					ProcessingGate.leave();
					if(isSuccess) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								showPendingDialog();
							}
						});
					}
				}
			})) {
				// A true return from startPrint makes this method return false.
				result = false;
			} else {
				result = true;
			}
		} else {
			result = true;
		}
		// Cleared before the new setup, so a later throw leaves them null and onPause skips them.
		nfcReceiver = null;
		nfcAdapter = null;
		// FLAG_CANCEL_CURRENT replaces any intent left from an earlier resume. Foreground dispatch
		// sends tag intents to the receiver registered below, and the receiver passes them to
		// handleNfcIntent.
		PendingIntent pi = PendingIntent.getBroadcast(this,
				0, new Intent(nfcDiscoveredAction), PendingIntent.FLAG_CANCEL_CURRENT);
		// Both throws reach onResume's catch, which still shows the registration dialog.
		if (pi == null) {
			Logger.error("");
			throw new Exception("");
		}
		// 検索プロセスで NFC 対応デバイスからデータを取得する
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter  == null) {
			Logger.error("");
			throw new Exception("");
		}

		// Only ACTION_TAG_DISCOVERED is filtered and no tech lists are given.
		nfcAdapter.enableForegroundDispatch(this, pi,
				new IntentFilter[] {
				new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
		}, (String[][])null);
		// Intent Receiver
		nfcReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleNfcIntent(intent);
			}};
		IntentFilter intentFilter = new IntentFilter(nfcDiscoveredAction);
		registerReceiver(nfcReceiver, intentFilter);
		return result;
	}
	/**
	 * 保存プリンタがない場合はそのまま登録し、
	 * 同じプリンタが保存されている場合は設定を引き継いで保存し、
	 * 別のプリンタが保存されている場合は登録するか確認するダイアログを作成します。
	 * キャンセルボタンが無いので使用には気をつけてください。
	 * @return プリンタを登録、選択する為のダイアログ
	 */
	public AlertDialog createRegisterDialog() {
		final PrinterSettings saved;

		AlertDialog dialog = null;

		// The flag is cleared before any use, so the stored printer is checked only once per flag
		// set.
		if(isNfcPrinterSaved()){
			clearNfcPrinterSaved();

			PrinterStore printerStore = new PrinterStore(this);
			final PrinterStore store = printerStore;
			final PrinterSettings printer = store.selectPrinter(true);
			final PrinterSettings current = printer;
			saved = store.getPrinter();


			// A printer with no MAC address is neither registered nor saved, and null is returned.
			if (printer.getMacAddress() != null) {
				if(saved == null) {
					registerPrinterUsage(printer, this);
				} else if(saved.equals(printer)) {
					// When the stored printer equals the selection, settings are copied between
					// them and the stored one is saved again without a dialog.
					copyPrinterSettings(saved, printer);
					store.savePrinter(saved, false);
				} else {
					dialog = DialogFactory.createOptionalTextDialog(
							this,
							R.string.n69_28_yes,
							R.string.n69_29_no,
							R.string.n69_21_register_printer_title,
							R.string.n69_21_register_printer_msg,
							new ConfirmListener() {
								@Override
								public void onConfirm() {
									// Only the positive button has a listener: it removes the
									// stored printer and registers the selection; the negative
									// button changes nothing.
									store.removePrinter(saved);
									registerPrinterUsage(current, NfcBaseActivity.this);
								}
							});
				}
			}
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set here and cleared in onCreate and onPause.
		resultReceived = true;
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchingActivity = false;
		resultReceived = false;
		// NFC acceptance starts off with no toast.
		disableNfcScan(-1);
		dialog = null;
		nfcConnection = null;
		nfcAdapter = null;
		// Must run before any connector is built, because each connector gets nfcHandler.
		initNfcHandlers();
	}

	@Override
	public void onPause() {
		super.onPause();
		// NFCの受付を停止
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
			nfcAdapter = null;
		}
		if (nfcReceiver != null) {
			unregisterReceiver(nfcReceiver);
			nfcReceiver = null;
		}

		resultReceived = false;
		try {
			// When NFC is off, the dialog, connector and Wi-Fi steps below are skipped.
			if (!canUseNfc(this)) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		try {
			tagInfo = null;
			if (progressDialog != null) {
				progressDialog.suspend();
			}
			WifiController wifiController = createWifiHelper();

			// A shown registration dialog is dismissed, which runs its listener, and a cancel
			// toast follows; with a helper, the pending print then resumes.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
					ViewUtils.showToast(getApplicationContext(),
							R.string.n69_1_proc_cancel);
				}
				// Wi-Fi接続復帰待ち
				if(printFlowHelper != null) {
					printFlowHelper.startPrint(new Handler(), printer, true, true,
							fromFunction, true, new PrintFlowHelper.PrintCallback() {
						@Override
						public void onStart() {
							resetNfcScan();
						}
						@Override
						public void onFinish(boolean isSuccess) {
							enableNfcScan();
							ProcessingGate.leave();
							printer = null;
						}
					});
				}
			} else if (nfcConnection != null) {
				// A connected connector is cancelled; an unconnected one finishes the Wi-Fi
				// restore unless createConnectIntent has run.
				if (nfcConnection.isConnected()) { // 接続済
					nfcConnection.cancel();
					ViewUtils.showToast(getApplicationContext(), R.string.n69_1_proc_cancel);
				} else if (wifiController != null && !skipConnect) {
					wifiController.finishRestore();
				}
			} else if (wifiController != null && !isActivityStarted()) {
				// 次画面に遷移しない場合
				wifiController.finishRestore();
			}
		} catch (Exception e) {
		}

	}
	/**
	 * Hook for subclasses; runs after the registration dialog closes or when none was needed.
	 */
	public void onRegistrationChecked() {
		return;
	}
	@Override
	public void onResume() {
		super.onResume();

		try {
			// NFC受付動作起動
			if (startNfcDiscovery()) {
				showPendingDialog();
			}
		} catch (Exception e) {
			Logger.error("");
			// Show register dialog
			showPendingDialog();
		}

	}
	@Override
	public void startActivityForResult(Intent intent, int result) {
		// Set before launching so onPause, which follows, sees isActivityStarted as true.
		launchingActivity = true;
		boolean restoreWiFi =
				intent.getBooleanExtra("params.PARAMS_RESTORE_WIFI", false);
		WifiController wifiController = createWifiHelper();
		// The Wi-Fi restore finishes before launch only when the intent asks for it.
		if (restoreWiFi) {
			if (wifiController != null) {
				wifiController.finishRestore();
			}
		}
		super.startActivityForResult(intent, result);
	}
	/**
	 * @return WifiControllerの生成
	 */
	public WifiController createWifiHelper() {
		WifiController wifiController = null;
		try {
			// Returns null when construction throws; each caller checks for that.
			wifiController = new WifiController(this, true);
		} catch (Exception e) {
			Logger.error("");
			wifiController = null;
		}
		return wifiController;
	}
	@Override
	public boolean isActivityStarted() {
		// True from startActivityForResult until onCreate or startNfcDiscovery clears it.
		return launchingActivity;
	}
}
