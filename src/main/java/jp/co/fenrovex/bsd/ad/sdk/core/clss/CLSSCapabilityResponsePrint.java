/*
 * Parses the print section of a capability response into public fields through native calls. The
 * xml constructor runs the calls in a fixed order. It first allocates the sizeinfo and mediainfo
 * arrays with empty elements, then asks the native side to parse that many entries;
 * setPaperSizeInfo and setMediaInfo write into those elements by index. Any failure resets every
 * field through init and throws CLSS_Exception, and a missing native library throws CLSS_Exception
 * with str_error. Each result field carries a ConfigField key, giving it a named storage slot.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigField;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * <CLSS_Capability>要求を発行した際のプリント機能付属情報取得するための機能をラップします
 */
public class CLSSCapabilityResponsePrint {
	// 設定保存用のキー
	private static final String PREF_CLSSCRP_DISC_LABEL_PRINT = "_clsscrp_disc_label_print";
	/**
	 * Each key is referenced by the ConfigField annotation on one result field, so renaming a key
	 * changes where that field is stored.
	 */
	private static final String PREF_CLSSCRP_DVD_DEVICE_SIDE_GUIDE = "_clsscrp_dvd_device_side_guide";
	private static final String PREF_CLSSCRP_DVD_PRINT_PREPARATION = "_clsscrp_dvd_print_preparation";
	private static final String PREF_CLSSCRP_HOST_ENVIRONMENT = "_clsscrp_host_environment";
	private static final String PREF_CLSSCRP_JOB_QUEUE = "_clsscrp_dvd_job_queue";
	private static final String PREF_CLSSCRP_JPEG = "_clsscrp_jpeg";
	private static final String PREF_CLSSCRP_JPEG_PAGE = "_clsscrp_jpeg_page";
	private static final String PREF_CLSSCRP_MEDIA_INFO = "_clsscrp_media_info";
	private static final String PREF_CLSSCRP_NEXT_PAGE = "_clsscrp_next_page2";
	private static final String PREF_CLSSCRP_RAW = "_clsscrp_raw";
	private static final String PREF_CLSSCRP_SIZE_INFO = "_clsscrp_size_info";
	private static final String PREF_CLSSCRP_SUPPORT_DATE_TIME = "_clsscrp_support_date_time";

	// 解析用の応答データ保持
	public String xml = null;

	// 取得結果
	@ConfigField(key=PREF_CLSSCRP_JPEG)
	public boolean jpeg = false; // jpeg対応フラグ
	@ConfigField(key=PREF_CLSSCRP_JPEG_PAGE)
	public boolean jpegpage = false; // jpeg page 対応フラグ
	@ConfigField(key=PREF_CLSSCRP_RAW)
	public boolean raw = false; // raw payload 対応フラグ
	@ConfigField(key=PREF_CLSSCRP_NEXT_PAGE)
	public int nextpage = 0; // 次ページ送り可能か
	@ConfigField(key=PREF_CLSSCRP_SIZE_INFO)
	public CLSSPaperSizeInfo[] sizeinfo = null; // 用紙サイズ対応配列(リスト順)
	@ConfigField(key=PREF_CLSSCRP_MEDIA_INFO)
	public CLSSMediaInfo[] mediainfo = null; //印刷サイズと用紙タイプの紐づけマップ

	/**
	 * 印刷可能な時刻情報
	 * <p>
	 *  初期値は0xFFFF
	 * </p>
	 */
	@ConfigField(key=PREF_CLSSCRP_SUPPORT_DATE_TIME, index=0xFFFF)
	public int    support_datetime = 0xFFFF; // 印刷可能な時刻情報

	/**
	 * DVD印刷準備中示す情報通知対応状態
	 */
	@ConfigField(key=PREF_CLSSCRP_DVD_PRINT_PREPARATION)
	public int dvd_print_preparation = 0; // DVD印刷準備中示す情報通知対応状態

	/**
	 * デバイス側のDVD/BD印刷開始前の注意事項表示指示情報
	 */
	@ConfigField(key=PREF_CLSSCRP_DVD_DEVICE_SIDE_GUIDE)
	public int device_side_guide = 0; // DVD/BD印刷開始前の注意事項表示指示情報

	/**
	 * キューの有無、もしくはジョブ受付の可否
	 */
	@ConfigField(key=PREF_CLSSCRP_JOB_QUEUE)
	public boolean job_queue = false; // ジョブキュー保持、アイドルの状態か

	/**
	 * 通信状態
	 */
	@ConfigField(key=PREF_CLSSCRP_HOST_ENVIRONMENT)
	public int host_environment = 0; // 通信状態を取得

	/**
	 * 印刷機のDISCレーベル有り無しのフラグ
	 */
	@ConfigField(key=PREF_CLSSCRP_DISC_LABEL_PRINT)
	public boolean isDiscLabelPrint = false;

	// 共通エラーメッセージ
	private String str_error = "load library Error( nothing code \" System.loadLibrary();\"" +
	        " or nothing JNI folder)";

// ネイティブ関数

	// 解析
	public native boolean WrapperParseCapabilityResponsePrintFormatType(final String xml, final int type);

	/**
	 * The Num calls return element counts used to size the arrays. The calls taking type receive
	 * the count or a literal selector.
	 */
	public native int WrapperParseCapabilityResponsePrintPaperSizeNum(final String xml);

	public native int WrapperParseCapabilityResponsePrintPaperSize(final String xml, final int type);

	public native int WrapperCLSSParseCapabilityResponsePrintNextPage(final String xml, final int type);

	public native int WrapperCLSSParseCapabilityResponsePrintMediaTypeNum(final String xml);

	public native int WrapperCLSSParseCapabilityResponsePrintMediaType(final String xml, final int type);

	public native int WrapperCLSSParseCapabilityResponsePrintDateTime(final String xml);

	public native int WrapperCLSSParseCapabilityResponsePrintPrintPreparation(final String xml, final int type);

	public native int WrapperCLSSParseCapabilityResponsePrintDVDDeviceSideGuide(final String xml, final int type);

	public native boolean WrapperCLSSParseCapabilityResponsePrintJobQueue(final String xml);

	public native int WrapperCLSSParseCapabilityResponsePrintHostEnvironment(final String xml, final int type);

	public native boolean WrapperCLSSParseCapabilityResponsePrintIsDiscLabelPrint(final String xml);

	/**
	* コンストラクタ（空）
	 */
	public CLSSCapabilityResponsePrint() {
		// Gives every result field its reset value, and xml stays null.
		this.init();
	}

	/**
	 * 取得結果を初期化
	 */
	private void init() {
		// init is also the failure path of the parsing constructor, so the reset values here are
		// what a caller sees after a partial parse.
		this.xml = null;

		// 取得結果
		this.jpeg = false; // jpeg対応フラグ
		this.jpegpage = false; // jpeg page 対応フラグ
		this.raw = false; // raw payload 対応フラグ
		this.nextpage = 0; // 次ページ送り可能か
		this.sizeinfo = null; // 用紙サイズ対応配列(リスト順)
		this.mediainfo = null; //印刷サイズと用紙タイプの紐づけマップ
		// Keep this value equal to index in the field's ConfigField annotation so reset and
		// loaded defaults match.
		this.support_datetime = 0xFFFF; // 対応可能な時刻指定
		this.dvd_print_preparation = 0; // DVD印刷準備中示す情報通知対応状態
		this.device_side_guide = 0; // DVD/BD印刷開始前の注意事項表示指示情報
		this.job_queue = false; // ジョブキュー保持、アイドルの状態か
		this.host_environment = 0; // 通信状態を取得
	}

	/**
	 * コンストラクタ(デフォルト解析)
	 *
	 * @param xml 解析対象データ
	 * @throws CLSS_Exception 例外判定時エラー
	 */
	public CLSSCapabilityResponsePrint(final String xml) throws CLSS_Exception {
		// Steps run in order and any throw stops the rest. For example, a size count of 0 skips
		// all media, date and DVD parsing and leaves the defaults from init.
		try {
			this.xml = xml;
			//---------- 対応ファイル種別 -------------------------------------------------------------
			// jpeg対応フラグ
			this.jpeg = WrapperParseCapabilityResponsePrintFormatType(xml, 2);

			// jpeg page 対応フラグ
			this.jpegpage = WrapperParseCapabilityResponsePrintFormatType(xml, 3);

			// raw payload 対応フラグ
			this.raw = WrapperParseCapabilityResponsePrintFormatType(xml, 1);

			//---------- 次ページ送り可能か -----------------------------------------------------------
			this.nextpage = WrapperCLSSParseCapabilityResponsePrintNextPage(xml, 2);

			//---------- 用紙サイズ配列の確保 ---------------------------------------------------------
			// サイズの確定
			final int num = WrapperParseCapabilityResponsePrintPaperSizeNum(xml);
			// A count of zero or less is a failure: the bare Exception is caught below and turned
			// into CLSS_Exception.
			if (num <= 0) {
				Logger.error("");
				throw new Exception();
			}

			// 保存の為の器の確保
			this.sizeinfo = new CLSSPaperSizeInfo[num];

			//---------- 器の準備 ---------------------------------------------------------------------
			// 要素準備
			for (int i = 0; i < num; i++) {
				// Elements are created before the parse so each slot is non-null when
				// setPaperSizeInfo calls set on it.
				this.sizeinfo[i] = new CLSSPaperSizeInfo();
			}

			// 要素有りで解析
			final int r = WrapperParseCapabilityResponsePrintPaperSize(xml, num);
			// Only a negative result fails; zero or positive is accepted.
			if (r < 0) {
				Logger.error("" + r);
				throw new Exception();
			}

			//---------- 印刷サイズと用紙タイプの紐づけマップを取得------------------------------------
			// メディアの数を取得
			final int num_media = this.WrapperCLSSParseCapabilityResponsePrintMediaTypeNum(xml);
			// Same rule as paper sizes: the media count must be positive before the array is
			// allocated.
			if (num_media <= 0) {
				Logger.error("");
				throw new Exception();
			}

			// 取得領域の確保
			this.mediainfo = new CLSSMediaInfo[num_media];

			// インスタンス準備
			for (int i = 0; i < num_media; i++) {
				this.mediainfo[i] = new CLSSMediaInfo();
			}

			// 本体設定の取得
			final int r_media = this.WrapperCLSSParseCapabilityResponsePrintMediaType(xml, num_media);
			// A negative media parse result aborts the remaining steps.
			if (r_media < 0) {
				Logger.error("" + r_media);
				throw new Exception();
			}

			//---------- 印刷可能な時刻情報を取得 -----------------------------------------------------
			this.support_datetime = this.WrapperCLSSParseCapabilityResponsePrintDateTime(xml);

			//---------- DVD印刷準備中示す情報通知対応状態を取得 --------------------------------------
			this.dvd_print_preparation = this.WrapperCLSSParseCapabilityResponsePrintPrintPreparation(xml, 2);

			//---------- デバイス側のDVD/BD印刷開始前の注意事項表示指示情報 ---------------------------
			this.device_side_guide = this.WrapperCLSSParseCapabilityResponsePrintDVDDeviceSideGuide(xml, 2);

			//---------- キューの有無、もしくはジョブ受付の可否を返します -----------------------------
			this.job_queue = this.WrapperCLSSParseCapabilityResponsePrintJobQueue(xml);

			//---------- 通信状態を取得 ---------------------------------------------------------------
			this.host_environment = this.WrapperCLSSParseCapabilityResponsePrintHostEnvironment(xml, 6);

			//---------- 印刷機のDISCレーベル有り無しのフラグを取得 ------------------------------------
			this.isDiscLabelPrint = this.WrapperCLSSParseCapabilityResponsePrintIsDiscLabelPrint(xml);
		} catch (final Exception e) {
			// Resets everything parsed so far, including xml, before wrapping the error.
			this.init();
			throw new CLSS_Exception(e.toString());
		} catch (final UnsatisfiedLinkError e) {
			// UnsatisfiedLinkError is an Error, not an Exception, so it reaches this branch
			// without init running.
			throw new CLSS_Exception(this.str_error);
		}
	}

	/**
	 * 用紙一盤情報を登録する
	 *
	 * @param index 要素位置
	 * @param size サイズ
	 * @param width 幅
	 * @param height 高さ
	 * @param t 上
	 * @param l 左
	 * @param r 右
	 * @param b 下
	 * @param val サポートする印刷品質のリスト(１次元)
	 * @param col_val カラーモードのリスト(１次元)
	 * @param col_val_num 印刷品質とカラーモードの2次元マップの情報
	 */
	public void setPaperSizeInfo(final int index, final int size, final int width,
			final int height, final int t, final int l, final int r, final int b, final int[] val,
			final int[] col_val, final int[] col_val_num) {
		// A null array or an out-of-range index is logged and ignored rather than thrown; a
		// negative index is not checked.
		if (this.sizeinfo == null) {
			Logger.error("");
		} else if (this.sizeinfo.length <= index) {
			Logger.error("");
		} else {
			// Fills the element prepared by the constructor, with the quality and color-mode
			// arrays passed through to set.
			this.sizeinfo[index].set(size, width, height, t, l, r, b, val, col_val, col_val_num);
		}
	}

	/**
	 * メディア一覧情報を登録する
	 *
	 * @param index 要素位置
	 * @param type メディアタイプ（シート,紙など）
	 * @param iscat MultiCassette対応
	 * @param ismono Mono_Print/Color対応
	 * @param val 対応サイズリスト
	 * @param col_val_num 印刷品質とカラーモードの2次元マップの情報
	 */
	public void setMediaInfo(final int index, final int type, final boolean iscat,
			final boolean ismono, final int[] val, final int[] col_val_num) {
		if (this.mediainfo == null) {
			Logger.error("");
		} else if (this.mediainfo.length <= index) {
			Logger.error("");
		} else {
			// Same bounds handling as setPaperSizeInfo, applied to mediainfo.
			this.mediainfo[index].set(type, iscat, ismono, val, col_val_num);
		}
	}

	/**
	 * ピクセル情報を登録する（処理なし）
	 */
	public void setPixels(final int index, final int width, final int height, final int depth) {
	}
}
