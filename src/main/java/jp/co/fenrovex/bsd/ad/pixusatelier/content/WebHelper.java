/*
 * Static helpers for web content: building redirect URLs that carry an OS tag, formatting a print
 * alignment label from a movement in tenths, and preparing a WebView's user agent, cache and DOM
 * storage on the UI thread.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.content;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;

public class WebHelper
{
	private static String getOsTag()
	{
		// Example: release "10" gives "A10".
		return "A" + Build.VERSION.RELEASE;
	}

	public static String getMenuUrl(int menu_category)
	{
		// Categories 0, 1, 2, 3 and 6 have codes; any other value keeps this empty and the method
		// returns an empty string.
		String openCategory = "";

		switch(menu_category)
		{
		case 0:
			openCategory = "TOP"; // トップメニュー
			break;
		case 1:
			openCategory = "CAT"; // カテゴリ
			break;
		case 2:
			openCategory = "MED"; // メディア
			break;
		case 3:
			openCategory = "GID"; // ガイド
			break;
		case 6:
			openCategory = "CFG"; // 設定
			break;
		default:
			break;
		}

		String menuUrl = "";
		if(!"".equals(openCategory))
		{
			menuUrl = "https://redirect.example/rd.cgi"
					+ "?FNC=SSL_ATE_SITE"
					+ "&OSV=" + getOsTag()
					+ "&CHA=" + openCategory;
		}

		return menuUrl;
	}

	public static String getAlignmentLabel(Context context, byte direction, int movement)
	{
		// movement is in tenths: -15 becomes -1.5, picks the left label when direction is 0, and
		// is formatted as 1.5. Zero movement takes the left or up branch; any non-zero direction
		// is vertical.
		final float realMovement = movement / 10.0f;
		int strResId;

		if(direction == 0)
		{
			if(movement > 0)
				strResId = R.string.n1003_3_print_align_right;
			else
				strResId = R.string.n1003_2_print_align_left;
		}
		else
		{
			if(movement > 0)
				strResId = R.string.n1003_5_print_align_low;
			else
				strResId = R.string.n1003_4_print_align_up;
		}
		return String.format(context.getString(strResId), Math.abs(realMovement));
	}

	public static String getEidUrl(String printerName)
	{
		if(printerName != null)
		{
			// Only spaces are percent-encoded; other characters pass into the query unchanged.
			final String newPrinterName = printerName.replace(" ", "%20");
			return "https://redirect.example/rd.cgi"
					+ "?FNC=ATE_EID"
					+ "&RES=1"
					+ "&OSV=" + getOsTag()
					+ "&CNM_SEP=0"
					+ "&mdl=" + newPrinterName
					+ "&low=0"
					+ "&out=0"
					+ "&ac=0"
					+ "&srcmdl=9"
					+ "&resid=JP"
					+ "&hriid=3";
		}
		// A null printer name gives null rather than a URL.
		return null;
	}

	public static void configureWebView(WebView webview, Activity currentActivity, boolean clear_cache)
	{
		// Throws unless called on the thread of the activity's main looper.
		if (!Thread.currentThread().equals(currentActivity.getMainLooper().getThread()))
		{
			throw new RuntimeException("Please call this method on UI thread.");
		}

		final String userAgent = webview.getSettings().getUserAgentString() + "pixusatelier";

		webview.getSettings().setUserAgentString(userAgent);
		// true also deletes the cache's disk files; false clears only the in-memory cache.
		webview.clearCache(clear_cache);
		webview.setVerticalScrollbarOverlay(true);
		// getDir creates the private directory if absent; its path becomes the Web Storage
		// database location.
		String cache_dir = currentActivity.getApplicationContext().getDir(
				"localstorage", 0).getPath();
		webview.getSettings().setDomStorageEnabled(true);// HTML5のlocalStrage機能を有効にする
		webview.getSettings().setDatabasePath(cache_dir);// Web Storage用のキャッシュロケーションを設定する
	}

}
