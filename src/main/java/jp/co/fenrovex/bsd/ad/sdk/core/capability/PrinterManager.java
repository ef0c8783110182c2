/*
 * Stores printer settings in Android SharedPreferences under a small registry and caches the
 * selected printer in memory. Three kinds of preference files are used. "printer_list" maps each
 * MAC address to a numeric id string. "printer_manager" holds the last issued id and the selected
 * id. A per-printer file named "common_printer" plus the id holds the settings written by
 * DeviceInfo.saveToPreferences. The static currentPrinter and static lock are shared by every
 * PrinterManager instance, so a selection made through one instance is seen by all. Ids come only
 * from registerPrinterId, which runs under the lock inside selectPrinter and saveSettings.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.capability;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import app.device.DeviceInfo;

/**
 * プリンタ設定の保存、編集、読み込みを行うクラス.
 * <p>
 * 具体的には{@link DeviceInfo}の実装を保存、編集、読み込むことができる。</p>
 */
public class PrinterManager {

	/** プリンタ管理情報のSharedPreferencesのファイル名 */
	private static final String PREF_PRINTER_MANAGER_CONFIG = "printer_manager";
	/** MacAddressとIDの対応を保存するSharedPreferencesのファイル名 */
	private static final String PREF_PRINTER_LIST_CONFIG = "printer_list";
	/** プリンタ設定のSharedPreferencesのファイル名（末尾にIDを付与） */
	private static final String PREF_PRINTER_CONFIG = "common_printer";
	/** プリンタ設定の最新ID */
	private static final String PREF_PRINTER_MAX_ID = "printer_manager_max_id";
	/** 選択デバイスID */
	private static final String PREF_SELECTED_DEVICE = "printer_manager_selected_id";

	/** 現在選択されているデバイスの保存用 */
	private static DeviceInfo currentPrinter;

	/** contextインスタンス保持用変数 */
	protected Context context;

	/** 現在設定操作用のロックオブジェクト */
	private static final Object lock = new Object();

	/**
	 * コンストラクタ.
	 *
	 * @param context プリンタ設定を保持するcontext
	 * @exception IllegalArgumentException 引数がnullの場合
	 */
	public PrinterManager(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		this.context = context;
	}

	/**
	 * 現在選択されているプリンタを取得する.
	 * <p>
	 * メモリ上にあるインスタンスを優先して取得する。
	 * メモリ上に保存されているインスタンスが無ければSharedPreferencesから取得する。
	 * それもできなかった場合nullを返す。</p>
	 *
	 * @return DeviceInfo
	 */
	public DeviceInfo getCurrentPrinter() {
		DeviceInfo device = null;

		// Holds the static lock so the cached selection cannot change while it is being read or
		// filled from storage.
		synchronized (lock) {
			if (PrinterManager.currentPrinter != null) {
				device = PrinterManager.currentPrinter;
			} else {
				final SharedPreferences pref = this.context.getSharedPreferences(
						PrinterManager.PREF_PRINTER_MANAGER_CONFIG, Context.MODE_PRIVATE);
				final String deviceId = pref.getString(PrinterManager.PREF_SELECTED_DEVICE, null);

				if (deviceId != null) {
					// A successful load is cached so later calls skip storage. If loadPrinter
					// returns null, the cache stays null and the next call reads the preferences
					// again.
					PrinterManager.currentPrinter = loadPrinter(deviceId);
					device = PrinterManager.currentPrinter;
				}
			}
		}

		return device;
	}

	/**
	 * レジストリに保存されているプリンタを取得する.
	 *
	 * @param macAddress プリンタ設定に対応するMacAddress
	 * @return DeviceInfo
	 * @exception IllegalArgumentException macAddressにnullを渡した場合
     * @exception IllegalStateException プリンタの生成に失敗した場合
	 */
	public DeviceInfo getPrinter(final String macAddress) {
		if (macAddress == null) {
			throw new IllegalArgumentException("macAddress cannot be null");
		}

		DeviceInfo device = null;

		synchronized (lock) {
			final SharedPreferences prefPrinterList = this.context.getSharedPreferences(
					PrinterManager.PREF_PRINTER_LIST_CONFIG, Context.MODE_PRIVATE);
			// Looks up the id by MAC only, then builds a new instance from storage each time. It
			// never returns the cached currentPrinter object, even for the selected MAC.
			final String deviceId = prefPrinterList.getString(macAddress, null);

			if (deviceId != null) {
				device = loadPrinter(deviceId);
			}
		}

		return device;
	}

	/**
	 * プリンタをレジストリから読み込む.
	 *
	 * @param deviceId プリンタ設定ファイルを特定するID
	 * @return DeviceInfo（未知のデバイス種別の場合はnull）
	 * @exception IllegalStateException プリンタの生成に失敗した場合
	 */
	private DeviceInfo loadPrinter(final String deviceId) {
		DeviceInfo device;
		// The file name is the prefix plus the id, e.g. id "1" opens "common_printer1". A missing
		// "key_device_category" reads as 0, which falls to the default branch, so an id with no
		// saved settings yields null rather than an exception.
		final SharedPreferences pref = this.context.getSharedPreferences(
				PrinterManager.PREF_PRINTER_CONFIG + deviceId, Context.MODE_PRIVATE);

		// 保存されたデバイス種別に応じてインスタンスを生成
		switch (pref.getInt("key_device_category", 0)) {
			case 1:
				device = SettingsFactory.createSettings();
				break;
			case 2:
				device = SettingsFactory.createAlternate();
				break;
			case 3:
				device = SettingsFactory.createFallback();
				break;
			default:
				return null;
		}

		// Only a known category whose factory returns null is treated as an error; an unknown
		// category has already returned null.
		if (device == null) {
			throw new IllegalStateException("printer cannot be null");
		}

		// The device fills itself from the file, so the fields read depend on the DeviceInfo
		// implementation chosen by the category.
		device.loadFromPreferences(pref);

		return device;
	}

	/**
	 * プリンタを選択する.
	 * <p>
	 * 存在しないプリンタ設定を選択した場合は登録後に選択する。</p>
	 *
	 * @param device 保存するプリンタオブジェクト
	 * @return 常にtrue
	 * @exception IllegalArgumentException プリンタオブジェクトにnullを指定した場合
	 */
	public boolean selectPrinter(final DeviceInfo device) {
		if (device == null) {
			throw new IllegalArgumentException("printer instance cannot be null");
		}

		final SharedPreferences prefManager = this.context.getSharedPreferences(
				PrinterManager.PREF_PRINTER_MANAGER_CONFIG, Context.MODE_PRIVATE);
		final SharedPreferences prefPrinterList = this.context.getSharedPreferences(
				PrinterManager.PREF_PRINTER_LIST_CONFIG, Context.MODE_PRIVATE);
		final String macAddress = device.getMacAddress();

		String id;

		synchronized (lock) {
			// A MAC seen for the first time gets a new id here. Only the id is recorded; the
			// device's settings are not written, so saveSettings is needed before a fresh process
			// can reload them through getCurrentPrinter.
			if (prefPrinterList.contains(macAddress)) {
				id = prefPrinterList.getString(macAddress, null);
			} else {
				id = registerPrinterId(macAddress);

			}
			// 選択プリンタとして登録
			final Editor editorManager = prefManager.edit();
			editorManager.putString(PrinterManager.PREF_SELECTED_DEVICE, id);
			editorManager.apply();

			// The passed object becomes the cache directly, so later changes to it are visible
			// through getCurrentPrinter without saving.
			PrinterManager.currentPrinter = device;
		}

		return true;
	}


	/**
	 * プリンタの設定をプリンタ設定リストに登録し、その管理用IDを発行する.
	 * <p>
	 * 内部で利用するメソッドなので、privateにする。</p>
	 *
	 * @param macAddress 登録するプリンタオブジェクトのmac address
	 * @return String 発行されたID
	 */
	private String registerPrinterId(final String macAddress) {
		final SharedPreferences prefManager = this.context.getSharedPreferences(
				PrinterManager.PREF_PRINTER_MANAGER_CONFIG, Context.MODE_PRIVATE);

		// 登録IDを払い出し
		final int maxId = prefManager.getInt(PrinterManager.PREF_PRINTER_MAX_ID, 0) + 1;
		// Issues the counter plus one: with no counter stored the first id is "1", then "2". The
		// counter is never decreased, so ids freed by removePrinter are not reused.
		final String id = String.valueOf(maxId);

		// マックスID＋1を登録
		final Editor editorManager = prefManager.edit();
		// apply() updates the in-memory preferences at once and writes to disk asynchronously. A
		// later read of the counter under the same lock therefore sees the new value.
		editorManager.putInt(PrinterManager.PREF_PRINTER_MAX_ID, maxId);
		editorManager.apply();

		// MacAddress、IDの対応を保存
		final Editor editorPrinterList = this.context.getSharedPreferences(
				PrinterManager.PREF_PRINTER_LIST_CONFIG, Context.MODE_PRIVATE).edit();
		// The MAC→id entry makes hasPrinter, getPrinter and removePrinter find this printer from
		// now on.
		editorPrinterList.putString(macAddress, id);
		editorPrinterList.apply();

		return id;
	}

	/**
	 * プリンタ設定を保存する.
	 * <p>
	 * {@link PrinterManager#selectPrinter(DeviceInfo)}で選択されたプリンタ設定なら
	 * メモリ上のプリンタ設定も更新される。</p>
	 *
	 * @param device 保存するプリンタオブジェクト
	 * @exception IllegalArgumentException プリンタオブジェクトにnullを指定した場合
	 */
	public void saveSettings(final DeviceInfo device) {
		if (device == null) {
			throw new IllegalArgumentException("printer instance cannot be null");
		}
		final String macAddress = device.getMacAddress();

		if (macAddress == null) {
			throw new IllegalArgumentException("MAC address cannot be null");
		}
		final SharedPreferences prefPrinterList;
		final String id;
		synchronized (lock) {
			// The cache is replaced only when equals matches, so an updated copy of the selected
			// printer becomes the in-memory selection; an unrelated device leaves the cache
			// untouched.
			if (PrinterManager.currentPrinter != null && currentPrinter.equals(device)) {
				// データ更新後のプリンタ設定をメモリにも反映
				// PrinterManager上のcurrentPrinterと渡されたオブジェクトが同じ場合
				PrinterManager.currentPrinter = device;
			}

			prefPrinterList = this.context.getSharedPreferences(
					PrinterManager.PREF_PRINTER_LIST_CONFIG, Context.MODE_PRIVATE);

			if (prefPrinterList.contains(macAddress)) {
				id = prefPrinterList.getString(macAddress, null);
			} else {
				// Saving an unregistered MAC registers it, so saveSettings alone is enough to make
				// hasPrinter return true.
				id = this.registerPrinterId(macAddress);
			}
		}

		final SharedPreferences pref = this.context.getSharedPreferences(
				PrinterManager.PREF_PRINTER_CONFIG + id, Context.MODE_PRIVATE);

		// The settings file is written outside the lock, after the id has been resolved.
		device.saveToPreferences(pref);
	}

	/**
	 * プリンタ設定を削除する.
	 * <p>
	 * 存在しないプリンタ設定を指定した場合は何もしない（保存済みの場合は削除）。
	 * 削除された設定が{@link PrinterManager#selectPrinter(DeviceInfo)}で
	 * 選択されたプリンタ設定なら、削除をレジストリに対して行い、
	 * メモリ上にあるインスタンスも削除する。</p>
	 *
	 * @param device 削除するプリンタオブジェクト
	 * @exception IllegalArgumentException プリンタオブジェクトにnullを指定した場合
	 */
	public void removePrinter(final DeviceInfo device) {
		if (device == null) {
			throw new IllegalArgumentException("printer instance cannot be null");
		}

		final SharedPreferences prefPrinterList;

		synchronized (lock) {
			// macAddressをキーに保存されているプリンタ設定のファイル（IDが必要）を削除
			prefPrinterList = this.context.getSharedPreferences(
					PrinterManager.PREF_PRINTER_LIST_CONFIG, Context.MODE_PRIVATE);
			final String removeMacAddress = device.getMacAddress();
			final String removePrinterId = prefPrinterList.getString(removeMacAddress, null);

			// A MAC with no mapping skips the file clear, but the remove below still runs, so
			// removing an unknown printer changes nothing.
			if (removePrinterId != null) {
				// プリンタ設定削除
				final SharedPreferences prefRemovePrinter = this.context.getSharedPreferences(
						PrinterManager.PREF_PRINTER_CONFIG + removePrinterId, Context.MODE_PRIVATE);
				final Editor editorRemovePrinter = prefRemovePrinter.edit();
				editorRemovePrinter.clear();
				editorRemovePrinter.apply();
			}

			// プリンタ設定リストの登録内容を削除
			final Editor editor = prefPrinterList.edit();
			// Dropping the mapping means a later save or select of this MAC issues a new id, not
			// the old one.
			editor.remove(removeMacAddress);
			editor.apply();

			// 選択されたプリンタを削除しようとした場合
			if (device.equals(currentPrinter)) {
				// Clears the cache only when the removed device equals the selected one, so
				// getCurrentPrinter then falls back to storage.
				PrinterManager.currentPrinter = null;
				final SharedPreferences pref = this.context.getSharedPreferences(
						PrinterManager.PREF_PRINTER_MANAGER_CONFIG, Context.MODE_PRIVATE);
				final Editor edite = pref.edit();
				// Android's putString with null removes the key, so getCurrentPrinter reads no
				// selected id and returns null.
				edite.putString(PrinterManager.PREF_SELECTED_DEVICE, null);
				edite.apply();
			}
		}
	}

	/**
	 * 指定したプリンタ設定がレジストリに存在するかを確認する.
	 *
	 * @param device チェックを行うPrinterインスタンス
	 * @return true（存在する）／false（存在しない）
     * @exception IllegalArgumentException printerにnullを指定した場合
	 */
	public boolean hasPrinter(final DeviceInfo device) {
		if (device == null) {
			throw new IllegalArgumentException("printer cannot be null");
		}

		final SharedPreferences prefPrinterList = this.context.getSharedPreferences(
				PrinterManager.PREF_PRINTER_LIST_CONFIG, Context.MODE_PRIVATE);
		// Checks only the MAC→id mapping, without the lock, and does not look at whether the
		// per-id settings file holds data.
		return prefPrinterList.contains(device.getMacAddress());
	}
}
