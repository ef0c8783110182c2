/*
 * Reports which function setting applies to each of four capability functions (search, status,
 * print, scan), based on the network protocol number parsed from a printer's capability XML. Each
 * public getter calls getProtocol, which parses the XML through a shared static CLSSUtility and
 * falls back to 1 when parsing throws CLSS_Exception. Protocol 1 sends the function id through
 * validateFunction, which yields 0 for every known id. Protocol 2 sends it through mapFunction's
 * table. Any other protocol value makes the getter throw IllegalArgumentException.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.capability;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * Capabilityのレスポンスから各機能の対応状況を取得する.
 */
public class ClssFunctionMapper {

	/** CLSS_Capabilityのレスポンスの解析に利用するCLSSUtility */
	private static CLSSUtility utility = new CLSSUtility();

	/**
	 * 機能IDを検証する.
	 * <p>
	 * プロトコルが1の時に利用する。0～3の機能IDはいずれも0を返す。</p>
	 *
	 * @param clssFunction 機能種別（0～3）
	 * @return int
	 * @exception IllegalArgumentException 未対応の機能の場合
	 */
	private static int validateFunction(final int clssFunction) {
		// Under protocol 1 the four functions are not told apart: ids 0 to 3 all give 0, and any
		// other id throws.
		switch (clssFunction) {
			case 0:
			case 1:
			case 2:
			case 3:
				return 0;
			default:
				throw new IllegalArgumentException("unknown function");
		}
	}

	/**
	 * CLSS_Capabilityのレスポンスから、1つ目の機能（検索）の対応状況を取得する.
	 *
	 * @param xml Printerの応答XML
	 * @return int
	 * @exception IllegalArgumentException 未対応のプロトコル、機能の場合
	 */
	public static int getSearchProtocol(final String xml) {
		int key;
		// A parse failure comes back from getProtocol as 1, so it yields 0 rather than an
		// exception; only a parsed value other than 1 or 2, such as 3, reaches the throw.
		switch (ClssFunctionMapper.getProtocol(xml)) {
			case 1:
				key = ClssFunctionMapper.validateFunction(0);
				break;
			case 2:
				key = ClssFunctionMapper.mapFunction(0);
				break;
			default:
				throw new IllegalArgumentException("unknown protocol");
		}

		return key;
	}

	/**
	 * 機能IDを別の値に変換する.
	 * <p>
	 * プロトコルが2の時に利用する。</p>
	 *
	 * @param clssFunction 機能種別（0～3）
	 * @return int
	 * @exception IllegalArgumentException 未対応の機能の場合
	 */
	private static int mapFunction(final int clssFunction) {
		int ret;
		// Table for protocol 2: search 0→1, status 1→2, print 2→3, scan 3→2. Status and scan
		// therefore share the value 2, so getStatusProtocol and getScanProtocol return the same
		// number for a protocol-2 printer.
		switch (clssFunction) {
			case 0:
				ret = 1;
				break;
			case 1:
				ret = 2;
				break;
			case 2:
				ret = 3;
				break;
			case 3:
				ret = 2;
				break;
			default:
				throw new IllegalArgumentException("unknown function");
		}
		return ret;
	}

	/**
	 * CLSS_Capabilityのレスポンスから、2つ目の機能（状態取得）の対応状況を取得する.
	 *
	 * @param xml Printerの応答XML
	 * @return int
	 * @exception IllegalArgumentException 未対応のプロトコル、機能の場合
	 */
	public static int getStatusProtocol(final String xml) {
		int key;
		switch (ClssFunctionMapper.getProtocol(xml)) {
			case 1:
				key = ClssFunctionMapper.validateFunction(1);
				break;
			case 2:
				key = ClssFunctionMapper.mapFunction(1);
				break;
			default:
				throw new IllegalArgumentException("unknown protocol");
		}

		return key;
	}

	/**
	 * CLSS_Capabilityのレスポンスから、3つ目の機能（印刷）の対応状況を取得する.
	 *
	 * @param xml Printerの応答XML
	 * @return int
	 * @exception IllegalArgumentException 未対応のプロトコル、機能の場合
	 */
	public static int getPrintProtocol(final String xml) {
		int key;
		switch (ClssFunctionMapper.getProtocol(xml)) {
			case 1:
				key = ClssFunctionMapper.validateFunction(2);
				break;
			case 2:
				key = ClssFunctionMapper.mapFunction(2);
				break;
			default:
				throw new IllegalArgumentException("unknown protocol");
		}

		return key;
	}

	/**
	 * CLSS_Capabilityのレスポンスから、4つ目の機能（スキャン）の対応状況を取得する.
	 *
	 * @param xml Printerの応答XML
	 * @return int
	 * @exception IllegalArgumentException 未対応のプロトコル、機能の場合
	 */
	public static int getScanProtocol(final String xml) {
		int key;
		switch (ClssFunctionMapper.getProtocol(xml)) {
			case 1:
				key = ClssFunctionMapper.validateFunction(3);
				break;
			case 2:
				key = ClssFunctionMapper.mapFunction(3);
				break;
			default:
				throw new IllegalArgumentException("unknown protocol");
		}

		return key;
	}

	/**
	 * ネットワークプロトコルを取得する.
	 * <p>
	 * 各機能に共通するネットワークプロトコルを取得する。
	 * 解析に失敗した場合は1を返す。</p>
	 *
	 * @param xml Printerの応答XML
	 * @return int
	 */
	public static int getProtocol(final String xml) {
		// Recreates the shared parser if the static field has been cleared, so GetProtocol never
		// runs on null.
		if (ClssFunctionMapper.utility == null) {
			ClssFunctionMapper.utility = new CLSSUtility();
		}
		int result;
		try {
			result = ClssFunctionMapper.utility.GetProtocol(xml);
		} catch (final CLSS_Exception ex) {
			Logger.error(ex.toString());
			// The error is logged and swallowed, and the getters then treat the printer as
			// protocol 1.
			result = 1;
		}
		return result;
	}

}
